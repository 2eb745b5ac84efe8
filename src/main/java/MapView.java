/*
 * Holds a column-by-row byte grid of tile indices for one level and renders it once into a 176 by
 * 1024 off-screen image, which paint then draws scrolled vertically with wraparound. Callers must
 * run initMap to allocate the grid, then loadTiles to decode this level's tile images from one
 * packed resource, then loadMap, which reads the cell bytes, paints each cell and drops the tile
 * images. scroll and setScroll move the view, and paint reads the shared scrollY.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapView 
{
	int mapLeft,mapTop;

	Image  mapImage  = null; 
	Image  tileImages[];  

	/**
	 * Indexed [column][row]; -1 marks an empty cell.
	 */
	public byte[][] cellGrid ; 
	byte[][] cellBackup ; 

	int level = 1 ; 
	
	int columns     = 8 ;
	int rows     = 32 ; 
	int tileSize  = 16 ;
	int cellSize = 16 ; 

	public int scrollX, scrollY ;

	int selectedIndex = 0;
	int lastKey = 0;
	int frameCount = 0;
	int pressedState = 0 ;
	int dragX=0, dragY=0;
	int cursorRow = 0, cursorCol = 0 ;
	
	public MapView() 
	{	
		mapImage  = Image.createImage(176, 1024);
	}
 
	public void initMap(int mapLeft, int mapTop, 
			int columns, int rows, 
			int tileSize, int cellSize, int level, int scrollX, int scrollY) 
	{		
		this.mapLeft = mapLeft;
		this.mapTop = mapTop;
		this.scrollX     = scrollX;
		this.scrollY     = scrollY;
		
		this.cellSize = cellSize;
		this.tileSize  = tileSize; 
		
		this.columns     = columns;
		this.rows     = rows;

		this.level = level ; 
		
		cellGrid  = null  ;
		// Every cell reads as empty (-1) until loadMap fills the grid.
		cellGrid = new byte[columns][rows];
		
		for(int c=0; c<columns; c++)
			for(int r=0; r<rows; r++)
				cellGrid[c][r] = -1 ;

	} // end of initMap //////////////////////////////////////////////////// 
	
	public void resetState()
	{
		selectedIndex =0; lastKey =0; frameCount=0 ; pressedState = 0; dragX=dragY=0;
		cursorRow = cursorCol = 0;
	}
	
	/**
	 * Needs tileImages allocated by loadTiles and not yet released by loadMap; only the first
	 * tileCount entries are cleared.
	 */
	public void clearTiles(int tileCount, int cellCols, int flags)
	{
		for(int i=0;i<tileCount;i++)
			this.tileImages[i] = null;
	} //////////////////////////////////////////////////////////////////////

	public void paint(Graphics g)  
	{
		try {
				// Below 819 one copy is drawn at -scrollY; otherwise a second copy is drawn at
				// 1024-scrollY to fill the area below the first, so scrollY 900 places it at
				// y=124.
				if (scrollY < 819)
					{
						g.drawImage(mapImage, 0, -scrollY, g.TOP|g.LEFT);
					}
					else
					{
						g.drawImage(mapImage, 0, -(scrollY-1024), g.TOP|g.LEFT);
		 				g.drawImage(mapImage, 0, -scrollY, g.TOP|g.LEFT);
					}

		} catch (Exception ex) { System.out.println("1 " + cellGrid[cursorRow][cursorCol]) ; }
	} // end of paint /////////////////////////////////////////////////////////////// 

	public void loadMap()
	{
		byte[] mapRow = new byte[3];
		InputStream mapStream = null ;
		try 
		{
			mapStream = getClass().getResourceAsStream("map.png") ; 
			
			// Levels 4 to 6 reuse the map data of levels 1 to 3, so level 5, like level 2, skips
			// 704 bytes.
			if(level > 3)
				mapStream.skip((level -4) * 704)  ;
			else
				mapStream.skip((level -1) * 704)  ;
			
			DataInputStream dis = new DataInputStream(mapStream);

			Graphics mapGraphics = mapImage.getGraphics() ; 
			
			mapGraphics.setColor(0) ; 
			
			for(int c= 0; c < columns; c++)
			{

				for(int r=0; r< rows; r++)
				{
					// One byte per cell, read column by column, so the stream order must match
					// this loop order.
					mapRow[0] = dis.readByte();

					// A byte of -2 marks an empty cell, which is stored as -1 and left filled with
					// black.
					if(mapRow[0] != -2)
					{
						cellGrid[c][r] = mapRow[0] ;
					
						// The black underlay shows through any transparent pixels of the tile
						// drawn on top.
						mapGraphics.fillRect(c * 16, r * 16, 16, 16) ; 
						
						// The byte indexes tileImages directly, so it must be below the tileCount
						// passed to loadTiles.
						mapGraphics.drawImage(tileImages[cellGrid[c][r]], c * 16, r * 16, mapGraphics.TOP|mapGraphics.LEFT) ; 
						
					} 
				else
				{
					cellGrid[c][r] = -1 ;
					
					mapGraphics.fillRect(c * 16, r * 16, 16, 16) ; 
				}

				} // rows
				
			} // columns
			
			// The tile images are needed only to draw the map image, so they are released here;
			// loadTiles must run again before another loadMap.
			tileImages = null ;
			
			dis.close();
			dis = null;
		} 
		catch (Exception ex) 
			{
				System.out.println("map_load()" + "Error" + ex);
			}
		finally
			{
				try { mapStream.close(); } catch (Exception ex) {}
			}
	} // end of loadMap /////////////////////////////////////////////////////

	public void loadTiles(int tileCount, int cellCols, int flags)
	{
		try
		{
			tileImages  = new Image[tileCount ];
			
			byte []imageData = new byte [16491] ;

			InputStream streamReader =  getClass().getResourceAsStream("/m.png") ;
			DataInputStream dataInputStream = new DataInputStream(streamReader);

			for( int a=0;a<16491;a++) 
				{
					imageData[a] = (byte)dataInputStream.read()  ;
				}
			dataInputStream.close();

			// byte length of each tile image packed one after another in m.png
			int[]imageLength =  { 226, 254, 251, 234, 261, 220, 261, 279, 262, 300, 262, 280, 279, 268, 275, 287, 299, 277, 280, 272, 288, 284, 271, 276, 283, 278, 277, 261, 242, 251, 236, 239, 257, 249, 239, 260, 245, 251, 236, 238, 252, 249, 226, 178, 295, 239, 306, 295, 274, 273, 303, 275, 280, 301, 241, 309, 284, 302, 307, 285, 277, 252} ; 
			
			int setPosition = 0 ;

			int skipLength = 0 ;

			// number of leading tiles that belong to other levels
			switch (level) 
			{
				// Levels 3, 6 and any other value take the default skip of 42.
				case 1:
				case 4 :
					skipLength = 0 ; 
					break;
				case 2:
				case 5:
					skipLength = 17 ;
					break;
				default: 
					skipLength = 42 ;
				}
			
			// The offset keeps adding the lengths of skipped tiles. For level 2, tileImages[0] is
			// packed tile 17. tileCount plus skipLength must not exceed the 62 lengths.
			for(int a=0;a<tileCount + skipLength; a++) 
			{
				if(a>=skipLength)
				tileImages[a - skipLength] = Image.createImage(imageData,setPosition,imageLength[a]); 
				setPosition += imageLength[a]; 
			}
		}

		catch(Exception ex)
		{
		
			System.out.println( "createCellImageError" + ex );
		
		}
	} // end of loadTiles //////////////////////////////////////////////

	public void scroll(int dy) 
	{
		// A positive dy moves the view up; a result below zero wraps, so 5 minus 10 gives 1019.
		// Only negative results are wrapped here.
		scrollY -= dy;
		if (scrollY < 0) // wrap
			scrollY += 1024;
	}

	public void setScroll(int scrollX, int scrollY) 
	{
		this.scrollX     = scrollX;
		this.scrollY     = scrollY;
	}

	public int getScrollY() 
	{
		return scrollY;
	} 

} // end of MapView class
