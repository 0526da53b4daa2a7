/*
 * Runs an interactive tile map editor on a full-screen canvas. keyPressed and keyReleased only set
 * or clear movement and edit flags, while paint polls those flags once per frame, moves the
 * cursor, changes the selected tile, writes both the tiles array and wallLayer, eases the view
 * toward the cursor, draws everything and schedules the next frame with repaint. The tiles array
 * is the map model behind the minimap and the saved file, and wallLayer must be kept in step with
 * it. The soft keys save the map to a fixed file or load it back and rebuild every size-dependent
 * object.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class MapCanvas extends Canvas{

	private int screenWidth,screenHeight,centerX,centerY;
	/**
	 * Kept as floats so the easing in paint can move by fractions of a pixel between frames.
	 */
	private float offsetX,offsetY;//высчитанная координата смещения всего видимого поля по X и Y
	private int mapCols,mapRows;
	private int mapPixelWidth,mapPixelHeight,halfMapWidth,halfMapHeight;
	private int cursorWidth,cursorHeight;
	
	private TiledLayer grassLayer;
	private TiledLayer wallLayer;
	/**
	 * Indexed [row][col]; 0 is empty and 1 to 7 are wall tile indices, mirrored cell for cell in
	 * wallLayer.
	 */
	private byte[][] tiles;

	/**
	 * Clamped to 1..7 in paint; the tile preview draws frame currentTile-1.
	 */
	private int currentTile;
	
	private Sprite tileSprite;
	
	private Image cursorImage;
	/**
	 * Cursor position in map pixels, not screen pixels; adding the offsets converts it to screen
	 * coordinates.
	 */
	private int cursorX,cursorY;
	private int tileX,tileY;//проекция курсора на карту
	private Image miniMapImage;
	private int miniMapWidth,miniMapHeight;
	private Graphics miniMapGraphics;
	private boolean showMiniMap=true;
	
	private BitmapFont font;
	
	/**
	 * Throttles tile cycling to one step per 150 ms while 1 or 3 is held.
	 */
	private long lastKeyRepeatTime;
	
	/**
	 * Set in keyPressed, cleared in keyReleased, and read by paint each frame.
	 */
	private boolean moveLeft,moveRight,moveDown,moveUp,placing,previousTile,nextTile,erasing;
	
	/**
	 * Set once the map is smaller than the screen on either axis and never cleared afterwards.
	 */
	private boolean clearBackground;
	
	public MapCanvas(int width,int height){
		setFullScreenMode(true);
		mapCols=width;
		mapRows=height;
		tiles=new byte[mapRows][mapCols];
		// Cells are 24 pixels square, so a 20-column map is 480 pixels wide.
		mapPixelWidth=mapCols*24;
		mapPixelHeight=mapRows*24;
		halfMapWidth=mapPixelWidth/2;
		halfMapHeight=mapPixelHeight/2;
		screenWidth=getWidth();
		screenHeight=getHeight();
		centerX=screenWidth/2;
		centerY=screenHeight/2;

		// Two pixels per cell: a 20 by 15 map gives a 40 by 30 minimap.
		miniMapImage=Image.createImage(mapCols<<1,mapRows<<1);
		miniMapGraphics=miniMapImage.getGraphics();
		miniMapWidth=miniMapImage.getWidth();
		miniMapHeight=miniMapImage.getHeight();
		
		try {
			cursorImage=Image.createImage("/cursor.png");
			tileSprite=new Sprite(Image.createImage("/walls.png"),24,24);
			grassLayer=new TiledLayer(mapCols,mapRows,Image.createImage("/grass.png"),24, 24);
			wallLayer = new TiledLayer(mapCols,mapRows,Image.createImage("/walls.png"),24,24);
			font=new BitmapFont("/13fnt",0x00ffff00, 0x00000000);
		}
		catch (IOException e){}
		
		//Инициализация слоя фона
		for (int row=0;row<mapRows;row++){
			for (int col=0;col<mapCols;col++){
				// Each grass cell gets tile 1 or 2 at random.
				grassLayer.setCell(col,row,TileRandomizer.nextTileType(1,2));
			}
		}
		
		// Has to follow the image loading above, because cursorImage is null until then.
		cursorWidth=cursorImage.getWidth();
		cursorHeight=cursorImage.getHeight();
	}

	private void drawMiniMap(Graphics g)	{
			miniMapGraphics.setColor(120,130,0);
			// The whole minimap is refilled every frame, so cells set back to 0 lose their old
			// colour.
			miniMapGraphics.fillRect(0,0,miniMapWidth,miniMapHeight);

		for (int y=0; y<mapRows; y++) {
			for (int x=0; x<mapCols; x++) {
				// Each value from 1 to 7 gets its own colour in a 2 by 2 square; value 0 leaves
				// the fill colour.
				if (tiles[y][x]==1){
					miniMapGraphics.setColor(100,70,0);
					miniMapGraphics.fillRect(x<<1,y<<1,2,2);
				}
				if (tiles[y][x]==2){
					miniMapGraphics.setColor(80,50,0);
					miniMapGraphics.fillRect(x<<1,y<<1,2,2);
				}
				if (tiles[y][x]==3){
					miniMapGraphics.setColor(60,30,0);
					miniMapGraphics.fillRect(x<<1,y<<1,2,2);
				}
				if (tiles[y][x]==4){
					miniMapGraphics.setColor(200,200,200);
					miniMapGraphics.fillRect(x<<1,y<<1,2,2);
				}
				if (tiles[y][x]==5){
					miniMapGraphics.setColor(0,255,0);
					miniMapGraphics.fillRect(x<<1,y<<1,2,2);
				}
				if (tiles[y][x]==6){
					miniMapGraphics.setColor(200,0,0);
					miniMapGraphics.fillRect(x<<1,y<<1,2,2);
				}
				if (tiles[y][x]==7){
					miniMapGraphics.setColor(255,0,0);
					miniMapGraphics.fillRect(x<<1,y<<1,2,2);
				}
			}
		}
		// The minimap sits in the top-right corner.
		g.drawImage(miniMapImage,screenWidth-miniMapWidth,0,Graphics.TOP|Graphics.LEFT);
	}
	
    public final void paint(Graphics g){
    	try{
	    	
    		// The cursor moves 4 map pixels per frame in each held direction.
    		if (moveUp)cursorY-=4;
    		if (moveRight)cursorX+=4; 
    		if (moveDown)cursorY+=4;
    		if (moveLeft)cursorX-=4;
    		
    		// Computed before clamping; integer division truncates toward zero, so a cursorX of -4
    		// still gives column 0.
    		tileX=cursorX/24;
    		tileY=cursorY/24;
    		
    		if (cursorX<0)cursorX=0;
    		if (cursorY<0)cursorY=0;
    		// Keeps the whole cursor image inside the map.
    		if (cursorX>mapPixelWidth-cursorWidth)cursorX=mapPixelWidth-cursorWidth;
    		if (cursorY>mapPixelHeight-cursorHeight)cursorY=mapPixelHeight-cursorHeight;
    		// When both keys are held, next wins, and only one step happens per 150 ms.
    		if (nextTile && (System.currentTimeMillis()-lastKeyRepeatTime)>150){
    			lastKeyRepeatTime=System.currentTimeMillis();
    			currentTile++;
    		}
    		else if (previousTile && (System.currentTimeMillis()-lastKeyRepeatTime)>150){
    			lastKeyRepeatTime=System.currentTimeMillis();
    			currentTile--;
    		}
    		
    		// Tile 0 can never be selected, so placing always writes a wall and erasing is the
    		// only way to empty a cell.
    		if (currentTile<=0)currentTile=1;
    		if (currentTile>7)currentTile=7;
    		
    		//рисуем препятствие на текущей клетке (если разрешено)
    		if (placing){
    			// Writing both keeps the minimap and the saved file equal to what is drawn.
    			tiles[tileY][tileX]=(byte)currentTile;
    			wallLayer.setCell(tileX,tileY,currentTile);
    		}
    		//удаляем препятствие на текущей клетке (если разрешено)
    		if (erasing){
    			// Runs after placing, so holding both keys leaves the cell empty.
    			tiles[tileY][tileX]=0;
    			wallLayer.setCell(tileX,tileY,0);
    		}
    		
    		// Each frame closes 1/16 of the gap to the target offset that centres the cursor; e.g.
    		// from 0 toward -160 the first step gives -10.
    		offsetX+=(centerX-cursorX-cursorWidth-offsetX)/16;
    		offsetY+=(centerY-cursorY-cursorHeight-offsetY)/16;
    		if (mapPixelWidth>screenWidth){
    			// A map wider than the screen keeps offsetX between screenWidth-mapPixelWidth and
    			// 0; e.g. a 480-pixel map on a 240-pixel screen allows -240 to 0.
    			if (offsetX>0)offsetX=0;
    			else if (offsetX<-mapPixelWidth+screenWidth)offsetX=-mapPixelWidth+screenWidth;
    		}
    		else{
    			clearBackground=true;
    			// A narrower map is centred instead: on a 240-pixel screen a 192-pixel map gets
    			// offset 120-96 = 24.
    			offsetX=centerX-halfMapWidth;
    		}
    		if (mapPixelHeight>screenHeight){
    			if (offsetY>0)offsetY=0;
    			else if (offsetY<-mapPixelHeight+screenHeight)offsetY=-mapPixelHeight+screenHeight;
    		}
    		else{
    			clearBackground=true;
    			offsetY=centerY-halfMapHeight;
    		}
    		
    		grassLayer.setPosition((int)offsetX,(int)offsetY);
    		wallLayer.setPosition((int)offsetX,(int)offsetY);
    		
	    	// Clears the margins left around a map smaller than the screen.
	    	if (clearBackground)g.fillRect(0, 0,screenWidth,screenHeight);

    		//рисуем видимую часть карты
	    	grassLayer.paint(g);
	    	wallLayer.paint(g);
    		
	    	if (!erasing)g.setColor(0xFFFF00);
	    	else g.setColor(0xFF0000);
    		// Outlines the cell under the cursor in screen coordinates, in red while erasing.
    		g.drawRect(tileX*24+(int)offsetX,tileY*24+(int)offsetY,24,24);
    		
			g.drawImage(cursorImage,cursorX+(int)offsetX,cursorY+(int)offsetY,Graphics.TOP|Graphics.LEFT);
	    	
    		//рисуем текстовые сообщения
    		font.drawString(g,"curTile:"+currentTile, 0,24);
	    	font.drawString(g,"tileX:"+tileX+" tileY:"+tileY,0,34);
	    	
	    	if (showMiniMap){
	    		drawMiniMap(g);
    			g.setColor(0xFFC800);
    			g.fillRect(0,0,24,24);
    			// The sprite stays at its default position 0,0, inside the square just filled.
    			tileSprite.setFrame(currentTile-1);
    			tileSprite.paint(g);
	    	}
	    	
			// Labels the soft keys: the left one saves, the right one loads.
			font.drawString(g,"Сохранить",0,screenHeight-12);
			font.drawString(g,"Загрузить",screenWidth-font.stringWidth("Загрузить"),screenHeight-12);
    	}
    	catch (Throwable e){
    		// Any failure during the frame is printed at the top left, and the loop still goes on
    		// below.
    		font.drawString(g,""+e,-10,0);
    	}
    	try{
    		// The short sleep and the repaint call keep frames coming continuously, which is how
    		// held keys get polled.
    		Thread.sleep(1);
    	}
    	catch (InterruptedException e){
    	}
    	repaint();
    }
    
	public final void keyPressed(int keyCode){
		if (keyCode==KEY_POUND)showMiniMap=!showMiniMap;

		//левая софт-клавиша: сохранение карты
   		if (keyCode==-6){
    		DataOutputStream out=null;
    		FileConnection fc=null;
    		try{
        		fc=(FileConnection)Connector.open("file:///E:/map01.lvl");//путь к файлу
    			// FileConnection.create fails if the file already exists, so the old file is
    			// deleted first.
    			if (fc.exists())fc.delete();
    			fc.create();
    			out=fc.openDataOutputStream();
    			out.writeByte(mapCols);
    			out.writeByte(mapRows);
    			for (int row=0;row<mapRows;row++){
    				for (int col=0;col<mapCols;col++){
    					out.writeByte(tiles[row][col]);
    				}
    			}
    			out.close();
    			fc.close();
    		}
    		catch (IOException e){
    			// A failed write still releases the stream and the connection.
    			try{
    				if (out!=null)out.close();
    				if (fc!=null)fc.close();
    			}
    			catch (IOException e2){
    			}
    		}
    	}
   		
		//правая софт-клавиша: загрузка карты
   		if (keyCode==-7){
    		DataInputStream in=null;
    		FileConnection fc=null;
    		try{
        		fc=(FileConnection)Connector.open("file:///E:/map01.lvl");//путь к файлу
    			in=fc.openDataInputStream();
    			// The two size bytes come first, unsigned, and fix the array shape before the cells are
    			// read.
    			int cols=in.readUnsignedByte();
    			int rows=in.readUnsignedByte();
    			// Cells go into a fresh array so a failed read cannot leave the live map half
    			// overwritten.
    			byte[][] loaded=new byte[rows][cols];
    			for (int row=0;row<rows;row++){
    				for (int col=0;col<cols;col++){
    					loaded[row][col]=in.readByte();
    				}
    			}
    			in.close();
    			fc.close();
    			// Only a wholly read file replaces the map; a missing or short one leaves it as it was.
    			mapCols=cols;
    			mapRows=rows;
    			tiles=loaded;
    		}
    		catch (IOException e){
    			try{
    				if (in!=null)in.close();
    				if (fc!=null)fc.close();
    			}
    			catch (IOException e2){
    			}
    		}
    		
    		// Runs whether or not loading worked, rebuilding everything that depends on the
    		// current size.
    		mapPixelWidth=mapCols*24;
    		mapPixelHeight=mapRows*24;
    		halfMapWidth=mapPixelWidth/2;
    		halfMapHeight=mapPixelHeight/2;

    		miniMapImage=Image.createImage(mapCols<<1,mapRows<<1);
    		miniMapGraphics=miniMapImage.getGraphics();
    		miniMapWidth=miniMapImage.getWidth();
    		miniMapHeight=miniMapImage.getHeight();
    		
    		try {
    			// New layers are needed because a TiledLayer's grid size is fixed when it is
    			// created.
    			grassLayer=new TiledLayer(mapCols,mapRows,Image.createImage("/grass.png"),24, 24);
    			wallLayer = new TiledLayer(mapCols,mapRows,Image.createImage("/walls.png"),24,24);
		    	}catch (IOException e){}
    		
    		
			//Инициализация слоя фона
			for (int row=0;row<mapRows;row++){
				for (int col=0;col<mapCols;col++){
					grassLayer.setCell(col,row,TileRandomizer.nextTileType(1,2));
				}
			}
    		
    		
			//Инициализация слоя стен (препятствий)
			for (int row=0;row<mapRows;row++){
				for (int col=0;col<mapCols;col++){
					// Walls are restored from tiles, while the grass is randomised anew.
					wallLayer.setCell(col,row,tiles[row][col]);
				}
			}
    		
			// Resets the cursor to the top left so it lies within the new map.
			cursorY=cursorX=tileY=tileX=0;
    	}
    	
    	// Both switches run for every key, so a key with a game action and a matching code below
    	// sets both flags.
    	switch (getGameAction(keyCode)){
   		case Canvas.LEFT:moveLeft=true; break;
   		case Canvas.RIGHT:moveRight=true; break;
   		case Canvas.DOWN:moveDown=true; break;
   		case Canvas.UP:moveUp=true; break;
   		case Canvas.FIRE:placing=true; break;
    	}
    	switch (keyCode){
   		case -8: erasing=true; break;
   		case KEY_NUM0: erasing=true; return;
    	case KEY_NUM1: previousTile=true; return;
    	case KEY_NUM3: nextTile=true; return;
    	}
    }
    
	public final void keyReleased(int keyCode){
    	// Clears exactly the flags keyPressed sets, so nothing stays active after release.
    	switch (getGameAction(keyCode)){
   		case Canvas.LEFT:moveLeft=false; break;
   		case Canvas.RIGHT:moveRight=false; break;
   		case Canvas.DOWN:moveDown=false; break;
   		case Canvas.UP:moveUp=false; break;
   		case Canvas.FIRE:placing=false; break;
    	}
    	switch (keyCode){
   		case -8: erasing=false; break;
   		case KEY_NUM0: erasing=false; return;
    	case KEY_NUM1: previousTile=false; return;
    	case KEY_NUM3: nextTile=false; return;
    	}
    }
   
}
