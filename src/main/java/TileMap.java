/*
 * Loads a level's tile grid from a resource and answers per-pixel tile queries for collision. It
 * also moves a camera and queues tiles, parallax bands and drifting background sprites for drawing
 * through SpriteDraw. Each tile byte packs a type index in its low six bits and a variant in bits
 * 6 and 7; the type index selects a flag word in tileIds, and the query methods test single bits
 * of that word. The grid is stored column by column, and the camera, view size, tile size and map
 * size are static, so every instance shares them. loadLevel must run before drawing or querying,
 * since it fills the grid and reads the player's position.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	  static final int defaultLayer = 0;


	  static int viewWidth, viewHeight;


	  static byte tileWidth, tileHeight;


	  /**
	   * Index 0 holds the column count and index 1 the row count, each read unsigned so up to 255.
	   */
	  static int[] mapSize = new int[2];


	  /**
	   * One flag word per tile type, indexed by getTileIndex; the queries test bits 2, 3, 11, 12,
	   * 13, 14 and 15.
	   */
	  short[] tileIds;


	  String[] tileNames;


	  static int cameraX, cameraY;


	  int hitY;


	  short bottomLimit;


	  short topLimit;


	  short rightLimit;


	  byte pendingState;


	  /**
	   * Column-major, so a cell's index is column times row count plus row; -1 marks an empty
	   * cell.
	   */
	  byte[] tiles;


	  byte levelId;


	  short[][] pickups;


	  GameCanvas context;


	  /**
	   * Rows whose first two values are a position and whose third and fourth gate checkTriggers;
	   * only level 9 fills it.
	   */
	  short[][] triggers;


	  short[][] doors;


	  public static final byte MODE_IDLE = 0;


	  public static final byte MODE_RUN = 1;


	  public static final byte MODE_JUMP = 2;


	  public static final byte MODE_FALL = 3;


	  public static final byte MODE_DEAD = 4;


	  int lastFrame = 0;


	  int lastTime = 0;


	  byte hitIndex = 0;


	  static int scrollOffset = 0;


	  static byte shakeTimer = 0;


	  int spawnX = 240;


	  /**
	   * Distance in pixels from the view's left or right edge at which the camera keeps its
	   * target.
	   */
	  int anchorX = 45;


	  int anchorY;


	  public static final byte EDGE_MARGIN = 10;


	  /**
	   * Latched by updateScrollLimit near the map's right end and cleared only by loadLevel.
	   */
	  boolean reachedEnd;


	  boolean endLocked;


	  int maxScrollX;


	  boolean active = true;


	  public static int[][] spritePos;


	  public static int[][] spriteVel;


	  public static byte MAX_SPRITES = 5;


	  int[] spriteKinds;


	  /**
	   * One row of four values per sprite kind, passed as the frame for image 14 by updateSprites.
	   */
	  byte[][] spriteFrames = new byte[][]{
	      {0, 6, 28, 5}, {30, 0, 42, 11}, {0, 11, 73, 15},
	      {0, 26, 66, 10}};


	  /**
	   * loadLevel calls this first so the old level's arrays can be reclaimed before the new grid
	   * is allocated; tiles stays null until loadMap refills it.
	   */
	  public void releaseBuffers() {
		    triggers = null;
		    tiles = null;
		    pickups = null;
		    System.gc();
		  }


	  
	  public TileMap(int width, int height, GameCanvas context) {
		    viewWidth = width;
		    viewHeight = height;
		    setOrigin(0, 0);
		    this.context = context;
		  }



	  public static void setOrigin(int x, int y) {
		    cameraX = x;
		    cameraY = y;
		  }


	  /**
	   * Buffers are released and flags reset, then tables, sprites, map and tile names are set up,
	   * and only then is the camera placed, because its clamp needs mapSize and tileWidth from the
	   * file. With the player at x 100, cameraX becomes 55; with 40 columns of 24 pixels and a
	   * 240-wide view it is capped at 720.
	   */
	  public void loadLevel(int level) {
		    levelId = (byte) level;

		    releaseBuffers();
		    reachedEnd = false;
		    endLocked = false;
		    switch (levelId) {
		      
		      case 1:
		        pickups = new short[][] {
		            {176, 291, 2, 0}, {350, 268, 2, 0},
		            {570, 291, 2, 0}
		        };
		        break;
		      
		      case 9:
		        triggers = new short[][] { {200, 290, 3, 0, 0, 0}};
		        break;

		    }
		   
		    initSprites();
		    loadMap("map" + levelId + ".dat");
		    SpriteDraw.loadMapTiles(tileNames, 1);

		    cameraX = context.player.originX - anchorX;
		    cameraX = (short) Math.max(cameraX, 0);
		    cameraX = (short) Math.min(cameraX, mapSize[0] * tileWidth - viewWidth);

		    // Starts the view at the map's bottom, written for 24-pixel rows and a 320-pixel view:
		    // 20 rows give 160.
		    cameraY = mapSize[1] * 24 - 320;

		  }

	  /**
	   * Runs every frame from render. For each entry whose third value is below 2 and whose row in
	   * triggers has a positive fourth value, the player's box at half its height is tested
	   * against that trigger's position, and an overlap calls takeHit(50, 20).
	   */
	  public void checkTriggers(short[][] entries) {
		    if (entries == null)return;
		    int index;
		    
		    
		    for (index = 0; index < entries.length; index++) {
		      switch (entries[index][2]) {

		          default:
		          if (triggers[index][3] > 0) {

		        	  if (entries[index][2] < 2) {
			        int offsetX = 0;
		            int offsetY = 0;
		            
		            if (SpriteDraw.rectsOverlap(context.player.originX, context.player.originY,
							context.player.width, context.player.height / 2,
							  triggers[index][0], triggers[index][1],
						      offsetX, offsetY)) {
							  context.player.takeHit(50, 20);
							}
		          }
		          }
		      }
		    }
		    
		  }
	  
		  public void clearHits(short[][] entries) {
		    if (entries == null)    return;
		  }

		  public void clearDoors(short[][] entries) {}
		  /**
		   * Tests a player box 10 pixels tall against a 60 by 17 box at each entry and stops at
		   * the first overlap, storing its index and its y minus 14, so y 291 gives 277. Null
		   * input gives false.
		   */
		  public boolean checkPickupHit(short[][] entries) {
		    if (entries == null) return false;
		    for (int i = 0; i < entries.length; i++) {
		      
			 

		      if (SpriteDraw.rectsOverlap(context.player.originX, context.player.originY,
		    		  context.player.width, 10,
		          entries[i][0], entries[i][1], 60, 17)) {
		        hitY = entries[i][1] -14;
		        hitIndex = (byte) i;
		        System.out.println(hitY);
		        return true;
		      }
		    }

		    return false;
		  }


		/**
		 * scrollOffset falls by speed and gains one image width on reaching minus that width; with
		 * width 100 and speed 4 it reaches -100 after 25 calls and wraps to 0. Five copies are
		 * queued from cameraX plus the offset.
		 */
		public static void drawScrollingBackground(int imageId, int posY, int speed, int alpha) {
		    Image bgImage = SpriteDraw.getImage(imageId);
		    int imageWidth = bgImage.getWidth();
		    int imageHeight = bgImage.getHeight();
		    scrollOffset -= speed;
		    if (scrollOffset <= -imageWidth) {
		      scrollOffset += imageWidth;
		    }
		    for (int i = 0; i < 5; i++) {
		      SpriteDraw.addImage(imageId,
		              scrollOffset + i * imageWidth + cameraX,
		              posY, 36, (byte) 0, alpha);
		    }}
		  

/**
 * baseIndex is the cell under the camera's top-left corner, and two extra columns and rows cover
 * tiles cut by the edges, so 24-pixel tiles in a 240 by 320 view give 12 columns and 15 rows.
 * Out-of-range and empty cells are skipped, and the image id is 100 plus the type index.
 */
public void drawTiles() {
  int baseIndex = (cameraX / tileWidth) * mapSize[1] + (cameraY / tileHeight);

  int visibleCols = viewWidth / tileWidth + 2;

  int visibleRows = viewHeight / tileHeight + 2;

  for (int col = 0; col < visibleCols; col++) {
    int startIndex = baseIndex + col * mapSize[1];
    int endIndex = startIndex + visibleRows;
    for (int i = startIndex; i < endIndex; i++) {
      if (i >= tiles.length || i < 0 || tiles[i] == -1)
        continue;

      int tileType = getTileIndex(tiles[i]);
      int tileX = (i / mapSize[1]) * tileWidth;
      int tileY = (i % mapSize[1]) * tileHeight;
      byte frameIndex = 0;

      switch (getTileVariant(tiles[i])) {
        case 1: frameIndex = 1; break;
        case 2: frameIndex = 2; break;
        case 3: frameIndex = 3; break;
      }

      SpriteDraw.addImageRegion(100 + tileType, tileX, tileY,
        0, 0, tileWidth, tileHeight, 20,
        frameIndex, 10);
    }
  }
}

	  public void render(Graphics graphics) {
          if (tiles!=null)
          drawTiles();
          drawBackground(graphics);
          checkTriggers(triggers);
          clearEffects(pickups);
	  }


	  /**
	   * Clears to black, then by level fills a sky color and queues bands, most levels putting the
	   * drifting sprites between a high and a low band. Levels outside 0 to 18 keep only the black
	   * fill.
	   */
	  public void drawBackground(Graphics graphics) {
	    graphics.setColor(0);
	    graphics.fillRect(cameraX, cameraY, 240, 220);

	    if (!reachedEnd && !context.iconHidden && GameScreen.currentScreen == 7) {
	      drawAnimatedIcon(mapSize[0] * 24 - 40, mapSize[1] * 24 - 72);
	    }


	    switch (levelId) {

	      case 0:
	      case 1:
	      case 2:
	      case 3:
	        graphics.setColor(0x5eb3);
	        graphics.fillRect(cameraX, cameraY, 240, 320);
	        drawRepeatingBand(1, cameraY + 42, 4, 5, true);
	      	updateSprites();
	        drawRepeatingBand(2, cameraY + 320 - 144, 6, 5, true);
	        break;

	      case 4:
	        graphics.setColor(0x5eb3);
	        graphics.fillRect(cameraX, cameraY, 240, 320);
	        drawRepeatingBand(1, cameraY + 42, 4, 5, true);
	      	updateSprites();
	        drawRepeatingBand(2, cameraY + 320 - 144, 6, 5, true);
	        break;

	      case 5:
	      case 6:
		        graphics.setColor(0x5eb3);
		        graphics.fillRect(cameraX, cameraY, 240, 220);
		        drawRepeatingBand(1, cameraY + 42, 4, 5, true);
		      	updateSprites();
		        drawRepeatingBand(2,cameraY+320-144, 6, 5, true);
	        break;

	      case 7:
	      case 8:

	        graphics.setColor(0x5eb3);
	        graphics.fillRect(cameraX, cameraY, 240, 320);

	        drawRepeatingBand(80, cameraY, 4, 5, true);
	        break;
	      case 9:
	      case 10:

	        graphics.setColor(0x5eb3);
	        graphics.fillRect(cameraX, cameraY, 240, 320);
	        drawRepeatingBand(1, cameraY + 42, 4, 5, true);
	      	updateSprites();
	        drawRepeatingBand(2,cameraY+320-144, 6, 5, true);
	        break;
	      case 11:

			 graphics.setColor(0x5eb3);
			  graphics.fillRect(cameraX, cameraY, 240, 320);
			   drawRepeatingBand(1, cameraY + 42, 4, 5, true);
			   updateSprites();
			   drawRepeatingBand(2, cameraY + 320 - 144, 6, 5, true);
	         break;
	      case 12:
	      case 13:
	    	  graphics.setColor(0x5eb3);
	    	  graphics.fillRect(cameraX, cameraY, 240, 320);
	    	  drawRepeatingBand(80, cameraY, 4, 5, true);
	    	  break;
	      case 14:
			graphics.setColor(0x5eb3);
			graphics.fillRect(cameraX, cameraY, 240, 320);
			drawRepeatingBand(1, cameraY + 42, 4, 5, true);
			updateSprites();
	    	  break;

	      case 15:
				graphics.setColor(0x5eb3);
				graphics.fillRect(cameraX, cameraY, 240, 320);
				drawRepeatingBand(1, cameraY + 42, 4, 5, true);
				updateSprites();
				 drawRepeatingBand(2, cameraY + 320 - 144, 6, 5, true);
		         break;
	      case 16:
			 	graphics.setColor(0x5eb3);
			 	graphics.fillRect(cameraX, cameraY, 240, 320);
			 	drawRepeatingBand(4, cameraY, 4, 5, true);
			 	break;
	      case 17:
			 	graphics.setColor(0x5eb3);
			 	graphics.fillRect(cameraX, cameraY, 240, 320);
			 	drawRepeatingBand(4, cameraY, 4, 5, true);
	    	    break;

	      case 18:
			 	graphics.setColor(0x5eb3);
			 	graphics.fillRect(cameraX, cameraY, 240, 320);
			 	drawRepeatingBand(4, cameraY, 4, 5, true);
	    	    break;
          
	      
	    }

	  }

	  public void onLayoutChanged(int width, int height) {}


	  public void clearEffects(short[][] entries) {
		    if (entries == null)
		      return;
		  }


	  /**
	   * cameraY moves 2 down on even frames and 2 up on odd ones while shaking, then is clamped
	   * with the upper bound last; 20 rows of 24 pixels and a 320 view keep it within 0 to 160.
	   */
	  public void updateShake() {
		    if (shakeTimer > 0) {
		      shakeTimer--;
		      cameraY = (context.frameCount % 2 == 0) ? (short)(cameraY + 2) : (short)(cameraY - 2);
		    }
		    cameraY = (short) Math.max(cameraY, 0);
		    cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight - viewHeight);
		  }

	  /**
	   * spawnX jumps to the view's right edge when frameCount is a multiple of 200 from 200 on, as
	   * the check against 20 only excludes frame 0, then moves by speed on each call.
	   */
	  public void drawSpriteAt(byte imageId, int y ,int speed) {
		    if (context.frameCount % 200 == 0 && context.frameCount >= 20) {
		      spawnX = 240 + cameraX;
		    }
		    spawnX += speed;
		    SpriteDraw.addImage(imageId, spawnX,
		                                       y, 36, (byte) 0, 25);
		 }
	  public boolean isTriggerAt(int x, int y) {
		    if (triggers == null)
		      return false;
		 
		    return false;
		  }

public void resetOffsetY() {
	    cameraY = mapSize[1] * 24 - 320;
	    System.out.println("setOffY="+cameraY);
	  }


	  /**
	   * Snaps so the target sits anchorX from the left edge, or the right edge when isRightSide,
	   * then clamps x; y is set without clamping. Target x 300, right side, 240-wide view gives
	   * 105.
	   */
	  public void followTarget(MonsterSprite target, int targetX, int targetY, boolean isRightSide) {
	    anchorX = 45;
	    anchorY = 150;
	    if (isRightSide) {
	      cameraX = targetX - (viewWidth - anchorX);
	    } else {
	      cameraX = targetX - anchorX;
	    }
	    cameraX = (short) Math.max(cameraX, 0);
	    cameraX = (short) Math.min(cameraX, mapSize[0] * tileWidth - viewWidth);
	    cameraY = (short) (targetY - anchorY);
	  }


	  /**
	   * Skipped when GameCanvas.checkChecksum0 returns true. The first time cameraX passes 300
	   * pixels short of the map's end it latches reachedEnd and records that point, 660 for 40
	   * columns of 24 pixels.
	   */
	  public void updateScrollLimit() {

		    if (GameCanvas.checkChecksum0()) {
		      return;
		    }
		    if (!endLocked && cameraX > mapSize[0] * 24 - 300) {
		      reachedEnd = true;

		      endLocked = true;
		      maxScrollX = mapSize[0] * 24 - 300;
		    }
		  }

	  /**
	   * A frozen player pins the camera at 0,0. Otherwise the camera snaps when the target is
	   * within EDGE_MARGIN of its anchor and steps 10 pixels per call beyond that. Left-anchored
	   * with cameraX 0 and the target at 100, cameraX runs 10, 20, 30, 40, 50, then snaps to 55
	   * once it is 5 away.
	   */
	  public void updateCamera(int targetX, int targetY, boolean isRightSide) {
		  
	    if (context.player.frozen) {
	      anchorX = 45;
	      anchorY = 120;
	      setOrigin(0, 0);
	      return;
	    }
	    anchorX = 45;
	    anchorY = 160;
	    if (isRightSide) {
	      boolean doScroll = Math.abs(targetX - (cameraX + viewWidth - anchorX)) <= EDGE_MARGIN;
	      if (!doScroll) {
	        if (targetX - cameraX < viewWidth - anchorX) cameraX -= 10;
	        if (targetX - cameraX > viewWidth - anchorX) cameraX += 10;
	      } else {
	        cameraX = targetX - (viewWidth - anchorX);
	      }
	    } else {
	      boolean doScroll = Math.abs(targetX - (cameraX + anchorX)) <= EDGE_MARGIN;
	      if (!doScroll) {
	        if (targetX - cameraX > anchorX) cameraX += 10;
	        if (targetX - cameraX < anchorX) cameraX -= 10;
	      } else {
	        cameraX = targetX - anchorX;
	      }
	    }
	   // Once reachedEnd is set the camera cannot return left of maxScrollX; the right bound is
	   // applied last, so it wins if the two conflict.
	   if (reachedEnd) {
		      cameraX = (short) Math.max(cameraX, maxScrollX);
		    } else {
		      cameraX = (short) Math.max(cameraX, 0);
		    }
		    cameraX = (short) Math.min(cameraX, mapSize[0] * tileWidth - viewWidth);
		    if (GameCanvas.stage > -1) {  
		      // The same snap-or-step rule is applied on the y axis.
		      if (Math.abs(targetY - cameraY - anchorY) > EDGE_MARGIN) {
		        if (targetY - cameraY - anchorY >= EDGE_MARGIN) {
		          cameraY += 10;
		        } else {
		          cameraY -= 10;
		        }
		      } else {
		        cameraY = (short) (targetY - anchorY);
		      }
		    }
		    cameraY = (short) Math.max(cameraY, 0);
		    cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight - viewHeight);
	    
	    
	  }

/**
 * Gives false when GameCanvas.checkChecksum0 returns true; otherwise true only for bit 12 with
 * variant 1, while isOtherTileAt takes bit 12 with variant 0.
 */
public boolean isSpecialTileAt(int x, int y) {

		    if (GameCanvas.checkChecksum0()) {
		      return false;
		    }
		    if (tiles != null && tileAt(x, y) != -1) {
		    if (SpriteDraw.isBitSet(tileIds[getTileIndex(tileAt(x, y))], (byte) 12)
		                       	&&getTileVariant(tileAt(x, y)) ==1) {
		                return true;
		    }
		    return false;
		  }
		  return false;
		  }
public boolean isOtherTileAt(int x, int y) {

		  
		    if (tiles != null && tileAt(x, y) != -1) {
		    

		      
		    if (SpriteDraw.isBitSet(tileIds[getTileIndex(tileAt(x, y))], (byte) 12)){
		    	if (getTileVariant(tileAt(x, y)) == 0) return true;
    	
		    }

		              
		    return false;
		  }
		
		  return false;
		  }

	  public final boolean isBlockedAt(int x, int y) {
		    if (tiles == null) {
		      return false;
		    }
		    byte tile = tileAt(x, y);
		    if (tile == -1) {
		      return false;
		    }
		    if (SpriteDraw.isBitSet(tileIds[getTileIndex(tile)], (byte) 11)) {
		      return true;
		    }
		    return false;
		  }

	  /**
	   * False only for a tile lacking bit 13, so empty cells and points outside the map count as
	   * open; it needs a loaded grid.
	   */
	  public boolean isOpenAt(int x, int y) {
		    if (tileAt(x, y) != -1 &&
		        !SpriteDraw.isBitSet(tileIds[getTileIndex(tileAt(x , y))],(byte) 13)) {
		      return false;
		    }
		    return true;
		  }
	  
	  /**
	   * A bit-2 tile counts only in half its 24-pixel cell: variant 0 past 12, variant 1 below 12,
	   * with 12 in neither. At x 50 the offset is 2, so only variant 1 matches.
	   */
	  public final boolean isSlopeAt(int x, int y) {
		    if (tileAt(x, y) == -1) {
		      return false;
		    }
		    if (SpriteDraw.isBitSet(tileIds[getTileIndex(tileAt(x, y))], (byte) 2)) {
		    	if((x-(x/24)*24>12)&&	getTileVariant(tileAt(x, y))==0)
		    		return true;
		    	if((x-(x/24)*24<12)&&	getTileVariant(tileAt(x, y))==1)
		    		return true;
		    }
		    return false;
		  }
	  
	  public final boolean isClearAt(int x, int y) {
		    if (tiles == null) {
		      return true;
		    }

		    if (tileAt(x, y)!= -1 &&
		    		   !SpriteDraw.isBitSet(tileIds[getTileIndex(tileAt(x, y))],(byte) 14)) {
		                return false;
		    }

		  return true;
		  }
	  
	  public final boolean isHazardAt(int x, int y) {
		    if (tiles == null) {
		      return false;
		    }

		    if (tileAt(x, y) == -1) {
		      return false;
		    }
		    if (SpriteDraw.isBitSet(tileIds[getTileIndex(tileAt(x, y))], (byte) 3)) {
		      return true;
		    }
		    return false;
		  }

	  public boolean isPassableAt(int x, int y) {
	    if (tiles == null) {
	      return true;
	    }


	    if (tileAt(x, y)!= -1 && 
			!SpriteDraw.isBitSet(tileIds[getTileIndex(tileAt(x, y))],(byte) 15)) {
			return false;
	    }
	       return true;
	  }
	

	  /**
	   * Gives 0 when GameCanvas.checkChecksum1 returns true and -1 outside the map. Division
	   * truncates toward zero, so x from -23 to -1 lands in column 0. With 24-pixel tiles and 20
	   * rows, x 50 and y 100 give index 2 times 20 plus 4, which is 44.
	   */
	  public byte tileAt(int x, int y) {

	    if (GameCanvas.checkChecksum1()) {
	      return 0;
	    }
	    int tileX = x / tileWidth;
	    int tileY = y / tileHeight;
	    if (tileX < 0 || tileX >= mapSize[0] || tileY < 0 || tileY >= mapSize[1]) return -1;
	    int index = tileX * mapSize[1] + tileY;
	    return tiles[index];
	  }


	  /**
	   * Masking with 3 makes the sign extension of a negative byte harmless: the byte 0x85, which
	   * is -123, gives 2.
	   */
	  public static int getTileVariant(int tile) {
	    return tile >> 6 & 3;
	  }


	  public static int getTileFlag(int tile) {
	    return tile << 1 >> 7 & 1;
	  }


	  public static int getTileIndex(int tile) {
	    return tile & 63;
	  }

	  static int toUnsigned(byte value) {
	    return (value < 0) ? value + 256 : value;
	  }

	   public static void drawRepeatingBand(int imageId, int y, int speed, int layer, boolean unflipped) {
		  
		    int imageWidth = SpriteDraw.getImage(imageId).getWidth();
		    int bandCount = viewWidth / imageWidth + 2;
		    
		    // Parallax: the band moves at speed*10/800 of the camera's speed, so with speed 4 it moves
		    // at 1/20 of it. The following loop advances offsetX by whole image widths until the
		    // band starts within one width of the camera.
		    int offsetX = ((cameraX * speed * 10) / 800);
		    for(;cameraX-offsetX >= imageWidth; offsetX += imageWidth);
		    // With cameraX 800, speed 4 and a 100-pixel image, offsetX starts at 40 and steps up
		    // to 740, 60 pixels left of the camera.
		    for (int bandNum = 0; bandNum < bandCount; bandNum++) {
		      SpriteDraw.addImage(imageId, offsetX + bandNum * imageWidth, y,
		                                         20, (unflipped ? (byte) 0 : (byte) 1), layer);
		    }
		  }

   
	   /**
	    * frameCounter modulo 8 holds each of the three frames for two ticks, with offsets that
	    * move the wider frames left and the third up; tick 5 draws the third frame 7 left and 3
	    * up.
	    */
	   public void drawAnimatedIcon(int x,int y){
		  	final int[][] iconFrame={{0,0,19,21},{19,0,26,21},{1,21,32,17}};
	        byte[] iconIndex = {0, 0, 1, 1, 2, 2, 1, 1};
	        byte[] iconX = {0, 0, -4, -4, -7, -7, -4, -4};
	        byte[] iconY = {0, 0, 0, 0, -3, -3, 0, 0};  
	          SpriteDraw.addImageInts(0, x + iconX[GameScreen.frameCounter % 8], y+iconY[GameScreen.frameCounter % 8],
	        		  iconFrame[iconIndex[GameScreen.frameCounter % 8]], 36,(byte)0, 15);
	   }
	   
	
	  /**
	   * Format: column and row counts as unsigned bytes, tile width and height, the tile bytes, a
	   * short type count, then per type a length byte, the name bytes decoded with the platform
	   * charset, and a short flag word. An IOException ends the read early, leaving arrays partly
	   * filled, and the stream is closed either way.
	   */
	  public void loadMap(String fileName) {
		    tiles = null;
		    tileIds = null;
		    String path = "/dat/" + fileName;
		    Class cls = getClass();
		    DataInputStream dataInput = new DataInputStream(GameCanvas.openResource(cls, path));
		    try {
		      mapSize[0] = toUnsigned(dataInput.readByte());
		      mapSize[1] = toUnsigned(dataInput.readByte());
		      tileWidth = dataInput.readByte();
		      tileHeight = dataInput.readByte();
		      tiles = new byte[mapSize[0] * mapSize[1]];
		      dataInput.readFully(tiles);
		      int typeCount = dataInput.readShort();
		      tileNames = new String[typeCount];
		      tileIds = new short[typeCount];
		      for (int type = 0; type < typeCount; type++) {
		        byte nameLength = dataInput.readByte();
		        byte[] bytes = new byte[nameLength];
		        dataInput.readFully(bytes);
		        tileNames[type] = new String(bytes);
		        tileIds[type] = dataInput.readShort();
		      }
		    } catch (IOException e) {
		      e.printStackTrace();
		    }
		    try {
		      dataInput.close();
		    } catch (IOException e) {
		    }
		  }
    
   public void initSprites() {
         spritePos = new int[MAX_SPRITES][2];
         spriteVel = new int[MAX_SPRITES][2];
         spriteKinds = new int[MAX_SPRITES];
         for (int i = 0; i < MAX_SPRITES; i++) {
           spritePos[i][0] = context.randomInt(240) + 240;
           spritePos[i][1] = context.randomInt(320);
           spriteVel[i][0] = context.randomRange(3, 10);
           spriteVel[i][1] = 0;
           spriteKinds[i] = context.randomInt(4);
         }
       }
	
  /**
   * Needs initSprites first. Sprites move left by their speed and are queued at a y offset below
   * cameraY, keeping their screen height. One more than 50 pixels left of cameraX returns at
   * cameraX plus 240 plus context.randomInt(20), with new speed, kind and height.
   */
  public void updateSprites() {
        for (int i = 0; i < MAX_SPRITES; i++) {
          spritePos[i][0] -= spriteVel[i][0];
          SpriteDraw.addImageBytes(14, spritePos[i][0],
                                  cameraY + spritePos[i][1],
                                   spriteFrames[spriteKinds[i] ], 20, (byte) 0, 5);
          if (spritePos[i][0] < cameraX - (40 + 10)) {
            spritePos[i][0] = cameraX + 240 + context.randomInt(20);
            spriteVel[i][0] = context.randomRange(1, 6);
            spriteKinds[i] = context.randomInt(4);
            spritePos[i][1] = 20 + context.randomInt(320) / 2;
          }
        }}
}
