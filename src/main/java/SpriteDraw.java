/*
 * Keeps the game's drawing support: a name table of images loaded lazily into a per-id cache, map
 * tile sets addressed as tileSet * 100 + index, and a 300-slot draw queue held in parallel static
 * arrays. The add methods fill the next slot with an image region, shape or text. All except
 * addText first drop items that isOnScreen, using the camera position from TileMap, rejects, and
 * each stored slot is listed in freeSlots. drawSlot later replays one slot onto a Graphics,
 * sending images through drawImageRegion, which maps the game's flip codes to MIDP transforms and
 * clips the source region. drawScaledSprite resizes pixels held in a ten-entry cache filled by
 * loadSpriteInfo, and rectangle overlap and bit tests complete the helpers.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Custom drawing helpers: layered scene submission, image caching, overlap tests,
// and text/shape drawing.
public final class SpriteDraw {

    //Image constants
    public static final int SCREEN_PAD = 20;
    public static final int LAYER_COUNT = 5;
    public static final int MAP_GRID_SIZE = 100;//Map tile ids are tileSet * 100 + index

    //Start of Image Dictionary
    public static final String[] IMAGE_NAMES = {"aim","bg2","bg3","bg4","bg5","boss1","boss1fire","boss2","boss2eff","boss2fire","boss3","boss3fire","box","button","cloud2","cp","dust","eff","enemy1","enemy2","enemy3","enemy4","enemy5","fire","fire2","fire3","gate","gold","hit","hit2","interface","item","item2","key","light","logo","logo2","map","menu","menusel","miss","monternet","no","npc","number","number2","open_attack1","open_attack2","open_attack3","open_atteft","open_ball","open_bg1","open_bg2","open_bg3","open_box","open_gril","open_light","open_mandead","open_role","open_roleandemy","open_sky","open_sky1","open_sky2","open_smastar","open_star","open_xingzuo","open_yuzhou","paopao","poisonEff","rim","role","role2","silver","skillicon","sp","stone","talkicon","up","up2","zidan","bg6","bg7","shajia","shajiatou","enemy6"};
/**
 * Each IMG_ constant is the index of its name in IMAGE_NAMES, so the two lists must stay in the
 * same order; getImage uses the index both for the name lookup and as the cache key.
 */
public static final byte IMG_AIM = 0;
public static final byte IMG_BG2 = 1;
public static final byte IMG_BG3 = 2;
public static final byte IMG_BG4 = 3;
public static final byte IMG_BG5 = 4;
public static final byte IMG_BOSS1 = 5;
public static final byte IMG_BOSS1_FIRE = 6;
public static final byte IMG_BOSS2 = 7;
public static final byte IMG_BOSS2_EFF = 8;
public static final byte IMG_BOSS2_FIRE = 9;
public static final byte IMG_BOSS3 = 10;
public static final byte IMG_BOSS3_FIRE = 11;
public static final byte IMG_BOX = 12;
public static final byte IMG_BUTTON = 13;
public static final byte IMG_CLOUD2 = 14;
public static final byte IMG_CP = 15;
public static final byte IMG_DUST = 16;
public static final byte IMG_EFF = 17;
public static final byte IMG_ENEMY1 = 18;
public static final byte IMG_ENEMY2 = 19;
public static final byte IMG_ENEMY3 = 20;
public static final byte IMG_ENEMY4 = 21;
public static final byte IMG_ENEMY5 = 22;
public static final byte IMG_FIRE = 23;
public static final byte IMG_FIRE2 = 24;
public static final byte IMG_FIRE3 = 25;
public static final byte IMG_GATE = 26;
public static final byte IMG_GOLD = 27;
public static final byte IMG_HIT = 28;
public static final byte IMG_HIT2 = 29;
public static final byte IMG_INTERFACE = 30;
public static final byte IMG_ITEM = 31;
public static final byte IMG_ITEM2 = 32;
public static final byte IMG_KEY = 33;
public static final byte IMG_LIGHT = 34;
public static final byte IMG_LOGO = 35;
public static final byte IMG_LOGO2 = 36;
public static final byte IMG_MAP = 37;
public static final byte IMG_MENU = 38;
public static final byte IMG_MENU_SEL = 39;
public static final byte IMG_MISS = 40;
public static final byte IMG_MONTERNET = 41;
public static final byte IMG_NO = 42;
public static final byte IMG_NPC = 43;
public static final byte IMG_NUMBER = 44;
public static final byte IMG_NUMBER2 = 45;
public static final byte IMG_OPEN_ATTACK1 = 46;
public static final byte IMG_OPEN_ATTACK2 = 47;
public static final byte IMG_OPEN_ATTACK3 = 48;
public static final byte IMG_OPEN_ATTEFT = 49;
public static final byte IMG_OPEN_BALL = 50;
public static final byte IMG_OPEN_BG1 = 51;
public static final byte IMG_OPEN_BG2 = 52;
public static final byte IMG_OPEN_BG3 = 53;
public static final byte IMG_OPEN_BOX = 54;
public static final byte IMG_OPEN_GRIL = 55;
public static final byte IMG_OPEN_LIGHT = 56;
public static final byte IMG_OPEN_MANDEAD = 57;
public static final byte IMG_OPEN_ROLE = 58;
public static final byte IMG_OPEN_ROLE_AND_EMY = 59;
public static final byte IMG_OPEN_SKY = 60;
public static final byte IMG_OPEN_SKY1 = 61;
public static final byte IMG_OPEN_SKY2 = 62;
public static final byte IMG_OPEN_SMASTAR = 63;
public static final byte IMG_OPEN_STAR = 64;
public static final byte IMG_OPEN_XINGZUO = 65;
public static final byte IMG_OPEN_YUZHOU = 66;
public static final byte IMG_PAOPAO = 67;
public static final byte IMG_POISON_EFF = 68;
public static final byte IMG_RIM = 69;
public static final byte IMG_ROLE = 70;
public static final byte IMG_ROLE2 = 71;
public static final byte IMG_SILVER = 72;
public static final byte IMG_SKILL_ICON = 73;
public static final byte IMG_SP = 74;
public static final byte IMG_STONE = 75;
public static final byte IMG_TALK_ICON = 76;
public static final byte IMG_UP = 77;
public static final byte IMG_UP2 = 78;
public static final byte IMG_ZIDAN = 79;
public static final byte IMG_BG6 = 80;
public static final byte IMG_BG7 = 81;
public static final byte IMG_SHAJIA = 82;
public static final byte IMG_SHAJIA_TOU = 83;
public static final byte IMG_ENEMY6 = 84;
//End of Image Dictionary

public static final int ANCHOR_SCREEN = 20;//Graphics.TOP | Graphics.LEFT
/**
 * Under this anchor isOnScreen and drawSlot treat posY as the bottom edge of the item, so its top
 * is posY minus its height.
 */
public static final int ANCHOR_BELOW = 36;//Graphics.BOTTOM | Graphics.LEFT

//Cache of loaded images
private static Image[] imageCache = new Image[IMAGE_NAMES.length];

//Secondary image cache
private static Image[] scaledImageCache = new Image[IMAGE_NAMES.length];

//Map tile images, one array per tile set
private static Image[][] mapTileImages = new Image[10][];

	// Queue every part of a frame; each part is 5 bytes: rect index, x, y, mirrored x, transform
	public static void drawTiledSprites(byte sImageId, int sX, int sY, boolean sMirrored, byte[][] sRects, byte[] sParts, int sLayer){
		// sParts is a flat list of 5-byte records, so its length should be a multiple of 5; the
		// loop steps one record at a time.
		for(int i = 0; i < sParts.length; i += 5){
			// A mirrored sprite takes its x offset from byte 3 instead of byte 1, and XOR 1 flips
			// bit 0 of the flip code, turning 0 into 1 and 2 into 3. For example, record {3, 10,
			// -20, -14, 0} mirrored draws rect 3 at (sX - 14, sY - 20) with code 1. Rect bytes go
			// through toUnsigned so sizes up to 255 survive.
			addImageRegion(sImageId, sX + sParts[i + (sMirrored ? 3 : 1)], sY + sParts[i + 2], toUnsigned(sRects[sParts[i]][0]), toUnsigned(sRects[sParts[i]][1]), toUnsigned(sRects[sParts[i]][2]), toUnsigned(sRects[sParts[i]][3]), ANCHOR_BELOW, sMirrored ? (byte)(sParts[i + 4] ^ 1) : sParts[i + 4], sLayer);
		}
	}

	// Read a byte as an unsigned value (0-255)
	public static int toUnsigned(byte value){
		// Java bytes are signed, so values above 127 arrive negative. For example, byte -56
		// becomes -56 + 256 = 200.
		int result = value;
		if(value < 0){
			result += 256;
		}
		return result;
	}

// Get an image from the dictionary
	public static Image getImage(int imageId) {
		// The first request loads the file, and later calls return the same object until
		// clearImage drops it. A failed load stores null, so the next call tries again.
		if (imageCache[imageId] == null) {
			imageCache[imageId] = loadImage(IMAGE_NAMES[imageId]);
		}
		return imageCache[imageId];
	}
	
	public static Image mirrorImage(Image im){
		// TRANS_MIRROR builds a new image flipped left to right, at the same size as the source.
		return Image.createImage(im, 0, 0, im.getWidth(), im.getHeight(), Sprite.TRANS_MIRROR);
	}
	
	public static Image flipVertical(Image im){
		// A mirror followed by a 180-degree turn flips the image top to bottom.
		return Image.createImage(im, 0, 0, im.getWidth(), im.getHeight(), Sprite.TRANS_MIRROR_ROT180);
	}
	
	public static Image rotate180(Image im){
		// The 180-degree turn is the same as flipping both ways, which is the game's flip code 3.
		return Image.createImage(im, 0, 0, im.getWidth(), im.getHeight(), Sprite.TRANS_ROT180);
	}

	//Get or Create a transformation if it has not been created yet
	public static Image getTransformedImage(int imageId, int transformation){
		// Codes follow the game's flip numbering: 0 returns the shared source image uncached, 1 a
		// mirror, 2 a vertical flip and 3 a 180-degree turn.
		Image e = getImage(imageId);
		// The transformed copy goes to the secondary cache, one per image id.
		if(e != null && scaledImageCache[imageId] == null){
			switch (transformation) {
			case 0:
				return e;
			case 1:
				scaledImageCache[imageId] = mirrorImage(e);
				break;
			case 2:
				scaledImageCache[imageId] = flipVertical(e);
				break;
			case 3:
				scaledImageCache[imageId] = rotate180(e);
				break;
			}
		}
		return transformation == 0 ? e : scaledImageCache[imageId];	
	}

	// Get map tiles previously cut or loaded
	public static Image getMapTile(int tileId){
		// Division picks the tile set and remainder the index within it. For example, tile 215 is
		// entry 15 of set 2. Ids must stay below 1000, since only ten sets exist.
		return mapTileImages[tileId/MAP_GRID_SIZE][tileId%MAP_GRID_SIZE];
	}
	
	public static Image[] loadMapTiles(String[] images, int layer){
		// The set's previous array is replaced outright; there is one entry per name in the same
		// order.
		mapTileImages[layer] = null;
		mapTileImages[layer] = new Image[images.length];
		for(int i = 0; i < images.length; i++){
			try {
				// A file that fails to load is skipped silently and leaves a null entry in the
				// set.
				mapTileImages[layer][i] = Image.createImage("/images/map/" + images[i] + ".png");
			} catch (IOException e) {
			}
		}
		return null;
	}
	
	public static Image createBlankImage(int width, int height){
		return Image.createImage(width, height);
	}

	public static Image loadImage(String imgName){
		try{
			// Any failure is printed with the image name and yields null, so callers that use the
			// result at once must expect null.
			return Image.createImage("/images/" + imgName + ".png");
		} catch (Exception e) {
			System.out.println("imgName=" + imgName);
			e.printStackTrace();
			return null;
		}
	}

	// Cut an image into map tiles, then release the source image
	public static void cutMapTiles(int imageId, byte[][] tileCoordinates, int layer){
		// Each tile record is {x, y, width, height} read as signed bytes, so values above 127
		// arrive negative.
		mapTileImages[layer] = new Image[tileCoordinates.length];
		for(int i = 0; i < tileCoordinates.length; i++){
			// getImage loads the source on the first pass and then serves it from the cache for
			// the rest of the loop.
			mapTileImages[layer][i] = Image.createImage(getImage(imageId), tileCoordinates[i][0], tileCoordinates[i][1], tileCoordinates[i][2], tileCoordinates[i][3], Sprite.TRANS_NONE); 
		}
		// The tiles are independent images, so the source can be released once all tiles are cut.
		clearImage(imageId);
	}

	// Release an unused image
	public static void clearImage(int imageId){
		// Only the primary cache entry is cleared; any transformed copy in scaledImageCache stays
		// as it is.
		imageCache[imageId] = null;
	}

	// Release all cached images and map tile set 1
	public static void clearAllImages() {
		// getImage reloads any cleared entry from disk on its next use.
		for (int i = 0; i < imageCache.length; i++){
			clearImage(i);
		}
		// Only tile set 1 is released; every other tile set stays loaded.
		mapTileImages[1] = null;
		return;
	}

	// Layered draw queue
	
		//Holds a decent amount of images to draw in a layered fashion
		public static final int MAX_SLOTS = 300;
		/**
		 * Index of the next slot the add methods write; after slot 299 it returns to 0, so queuing
		 * more than 300 items overwrites the oldest ones.
		 */
		static int nextSlot = 0; //	loops when it reaches MAX_SLOTS, overrides older slots
	
		/**
		 * Lists the slot indices in the order they were recorded, with freeCount as the number
		 * listed. freeCount has no wrap of its own, so it indexes past the array once 300 slots
		 * are recorded without a reset.
		 */
		public static int[] freeSlots = new int[300];	
		public static short freeCount = 0;
	
		/**
		 * All of these arrays are indexed by slot number. A slot only sets the fields its kind
		 * uses and keeps older values in the rest.
		 */
		static short[] srcX = new short[MAX_SLOTS];
		static short[] srcY = new short[MAX_SLOTS];
		static short[] srcW = new short[MAX_SLOTS];
		static short[] srcH = new short[MAX_SLOTS];
		static short[] posX = new short[MAX_SLOTS];
		static short[] posY = new short[MAX_SLOTS];
		static short[] sizeW = new short[MAX_SLOTS];
		static short[] sizeH = new short[MAX_SLOTS];
		static short[] arcW = new short[MAX_SLOTS];
		/**
		 * For round rectangles these hold the corner arc sizes; for arcs drawSlot passes them as
		 * the start angle and the arc angle.
		 */
		static short[] arcH = new short[MAX_SLOTS];		
		static short[] layer = new short[MAX_SLOTS];
		static short[] imageId = new short[MAX_SLOTS];
		static int[] anchor = new int[MAX_SLOTS];
		static byte[] transform = new byte[MAX_SLOTS]; 
		static boolean filled[] = new boolean[MAX_SLOTS];
		static int[] colour = new int[MAX_SLOTS];
		static String[] text = new String[MAX_SLOTS];
		static byte[] kind = new byte[MAX_SLOTS];

		/**
		 * Bit positions for isBitSet, 0 being the lowest bit of a short.
		 */
		public static final byte BIT_15 = 15;
		public static final byte BIT_14 = 14;
		public static final byte BIT_13 = 13;
		public static final byte BIT_12 = 12;
		public static final byte BIT_11 = 11;
		public static final byte BIT_10 = 10;
		public static final byte BIT_9 = 9;
		public static final byte BIT_8 = 8;
		public static final byte BIT_7 = 7;
		public static final byte BIT_6 = 6;
		public static final byte BIT_5 = 5;
		public static final byte BIT_4 = 4;
		public static final byte BIT_3 = 3;
		public static final byte BIT_2 = 2;
		public static final byte BIT_1 = 1;
		public static final byte BIT_0 = 0;

		public static final byte KIND_NONE = 0;
		public static final byte KIND_FIRST = 1;
		public static final byte KIND_SECOND = 2;

		public static final byte KIND_THIRD = 3;

		/**
		 * Values stored in kind[] and dispatched by drawSlot.
		 */
		public static final byte KIND_ROUND_RECT = 0;
		public static final byte KIND_RECT = 1;
		public static final byte KIND_ARC = 2;
		public static final byte KIND_LINE = 3;
		public static final byte KIND_TEXT = 4;
		public static final byte KIND_IMAGE = 5;
		public static final byte KIND_SCALED_IMAGE = 6;
		
		//We compare the Anchor of the sprite with the camera, get the according offsets
		public static final boolean isOnScreen(int posX, int posY, int w, int h, int anchor){
			// The visible area is a 240 by 320 window at the camera position. Any anchor other
			// than the two listed passes unconditionally.
			switch(anchor){
				// posY is the top edge here. For example, with camera x 100 and width 32, an item
				// at x 80 gives -20 > -32 and is kept.
				case ANCHOR_SCREEN:
					if(
							posX - TileMap.cameraX > -w && 
							posX - TileMap.cameraX < 240 &&
							posY - TileMap.cameraY > -h &&
							posY - TileMap.cameraY < 320
							){
						return true;
					}
					break;

				// posY is the bottom edge, so the item is kept when that edge is below the screen
				// top and its top, posY - h, is above 320.
				case ANCHOR_BELOW:
					if(
							posX - TileMap.cameraX > -w && 
							posX - TileMap.cameraX < 240 &&
							posY - TileMap.cameraY > 0 &&
							posY - TileMap.cameraY < 320 + h
							){
						return true;
					}
					break;

				default:
					return true;
			}
			return false;
		}
		
		//Check overlapping rectangles
		public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
			// Calcular los extremos de cada rectángulo
			int a_left = ax;
			// Boxes are bottom-anchored: y is the bottom edge and the top is y minus the height.
			// The <= tests count touching edges as overlap, so a box spanning x 0 to 10 and
			// another starting at x 10 overlap.
			int a_right = ax + aw;
			int a_top = ay - ah;
			int a_bottom = ay;
			
			int b_left = bx;
			int b_right = bx + bw;
			int b_top = by - bh;
			int b_bottom = by;
			
			// Comprobar si los rectángulos se superponen
			if(a_left <= b_right && b_left <= a_right && a_top <= b_bottom && b_top <= a_bottom){
				return true;
			}
			else{
				return false;
			}
		}
		
		public static boolean collides(Actor a, Actor b) {
			
			// Uses the same bottom-anchored boxes, built from each actor's origin and size.
			if (rectsOverlap(a.originX, a.originY, a.width, a.height, b.originX, b.originY, b.width, b.height)) {
				return true;
			} 
			else {
				return false;
			}
		}
	
		public static void drawText(Graphics g, String message, int posX, int posY, int anchor, int colour){
			// The colour stays set on the Graphics after the call.
			g.setColor(colour);
			g.drawString(message, posX, posY, anchor);
		}
		
		//Draws an image scaled by percentage; flipType 0 none, 1 horizontal, 2 vertical, 3 both
		static void drawScaledSprite(Graphics g, int imageId, int posX, int posY, int percentage, int anchor, int flipType){
			// Scaling is nearest-neighbour on the cached pixel array, so the source image's own
			// cache in getImage is not used here.
			int[] imgInfo = loadSpriteInfo((byte) imageId);

			//Source dimensions
			int srcDrawnSpriteW = imgInfo[1];
			int srcDrawnSpriteH = imgInfo[2];
			
			//Percentage dimensions
			int pos = 100;
			// Integer division truncates. For example, a 32 by 48 sprite at 50 percent becomes 16
			// by 24.
			int pDrawnSpriteW = srcDrawnSpriteW * percentage / pos;
			int pDrawnSpriteH = srcDrawnSpriteH * percentage / pos;

			// A new buffer is allocated on each call, sized to the scaled dimensions.
			pixelBuffer = null;
			pixelBuffer = new int[pDrawnSpriteW * pDrawnSpriteH];

			for (int row = 0; row < pDrawnSpriteH; row++) {

				int dstRowIndex = row * pDrawnSpriteW;
				// Each output row maps back to source row row * 100 / percentage. At 50 percent,
				// output row 5 reads source row 10, and output column 3 reads column 3 * 32 / 16 =
				// 6.
				int srcRowIndex = (row * pos / percentage ) * srcDrawnSpriteW;
				int flipRowIndex = (pDrawnSpriteH - row - 1) * pDrawnSpriteW;
				
				for (int col = 0; col < pDrawnSpriteW; col++) {
					
					// Flipping is done by choosing where each pixel lands: code 1 reverses the
					// column, 2 reverses the row, and 3 reverses both.
					switch(flipType){
						case 0:
							pixelBuffer[dstRowIndex + col] = spritePixels[imgInfo[0]][srcRowIndex + (col * srcDrawnSpriteW / pDrawnSpriteW)];
							break;
						case 1:
							pixelBuffer[dstRowIndex + pDrawnSpriteW - 1 - col] = spritePixels[imgInfo[0]][srcRowIndex + (col * srcDrawnSpriteW / pDrawnSpriteW)];
							break;
						case 2:
							pixelBuffer[flipRowIndex + col] = spritePixels[imgInfo[0]][srcRowIndex + (col * srcDrawnSpriteW / pDrawnSpriteW)];
							break;
						case 3:
							pixelBuffer[flipRowIndex + pDrawnSpriteW-1-col] = spritePixels[imgInfo[0]][srcRowIndex + (col * srcDrawnSpriteW / pDrawnSpriteW)];
							break;
					}
					
				}
			}
			
			// The sprite is centred on posX, and it is drawn only when its left edge lies right of
			// x 0, its top (posY minus the height) lies below y 0, and both sizes are positive.
			// drawRGB is called with alpha processing on.
			if ((posX-pDrawnSpriteW/2 > 0) && (posY-pDrawnSpriteH > 0) && pDrawnSpriteW > 0 && 	pDrawnSpriteH > 0) {
				g.drawRGB(pixelBuffer, 0, pDrawnSpriteW, posX - pDrawnSpriteW/2, 
						(anchor == ANCHOR_SCREEN)? posY: posY - pDrawnSpriteH, pDrawnSpriteW, pDrawnSpriteH, true);
			}
			

			
		}
		
		/**
		 * Ten pixel arrays; entry i belongs to the image whose key is in spriteCacheKeys[i].
		 */
		static int[][] spritePixels = new int [10][];
		/**
		 * Shared work buffer; drawScaledSprite replaces it on each call.
		 */
		static int[] pixelBuffer = null;
		/**
		 * -1 marks an unused slot; the key layout is described in loadSpriteInfo.
		 */
		static int[] spriteCacheKeys = {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
		
		//Loads an image's pixels into the sprite cache; returns {cache index, width, height}
		public static int[] loadSpriteInfo(byte imageBytes){
			
			/* Check if the current sprite has been loaded before */
			
			//Index of first free slot
			int index = 0;
			
			// Slots fill in order, so the scan can stop at the first empty slot; a match cannot
			// lie beyond it.
			for(int i = 0; i < spriteCacheKeys.length; i++){
				//	Getting correct index from cache
				if((spriteCacheKeys[i] >> 20) == imageBytes){
					// The key packs the image id above bit 20, the width in bits 10 to 19 and the
					// height in bits 0 to 9, so a full-screen 240 by 320 image fits. For example,
					// id 5 with a 32 by 48 image gives 5<<20 + 32<<10 + 48 = 5275696. Empty slots
					// hold -1, whose shifted value matches no image id.
					return new int[]{i, spriteCacheKeys[i] >> 10 & 0x3FF, spriteCacheKeys[i] & 0x3FF};
				}
				//	Saving index of first free slot encountered
				else if(spriteCacheKeys[i] == -1){
					// Setting i to the length ends the loop. If all ten slots hold other ids,
					// index stays 0 and slot 0 is replaced.
					index = i;
					i = spriteCacheKeys.length;
				}
			}
			
			/*Not cached yet: load the pixels, store the key, and return the info*/
			//	The key packs the image id with its width and height
			Image m = loadImage(IMAGE_NAMES[imageBytes]);
				int width = m.getWidth();
				int height = m.getHeight();
			// getRGB copies every pixel as ARGB, with row stride equal to the width.
			spritePixels[index] = new int[width * height];
			m.getRGB(spritePixels[index], 0, width, 0, 0, width, height);
			// The width and height are masked to 10 bits wherever the key is read.
			spriteCacheKeys[index] = (imageBytes << 20) + (width << 10) + height;
			// Returns the same {slot, width, height} triple as a cache hit, so callers see no
			// difference between the two paths.
			return new int[]{index, spriteCacheKeys[index] >> 10 & 0x3FF, spriteCacheKeys[index] & 0x3FF};
		}
		
		public static void addText(byte slotKind, String slotText, int slotX, int slotY, int slotAnchor, int txtColour, int txtLayer){			
			text[nextSlot] = slotText;
			// The kind is stored as given, so text must use KIND_TEXT. Text skips the
			// on-screen test that the other add methods apply.
			kind[nextSlot] = slotKind;
			posX[nextSlot] = (short) slotX;
			posY[nextSlot] = (short) slotY;
			anchor[nextSlot] = (int) slotAnchor;
			colour[nextSlot] = (int) txtColour;
			layer[nextSlot] = (short) txtLayer;
			recordSlot();
		}			
		public static void addRoundShape(byte sKind, int sX, int sY, int sW, int sH, int rectArcW, int rectArcH, boolean sFill, int sAnchor, int sColour, int sLayer){
			// The round rectangle and arc kinds both use this method, since both need the two
			// extra values in arcW and arcH.
			if(!isOnScreen(sX, sY, sW, sH, sAnchor)){
				return;
			}
			kind[nextSlot] = sKind;
			posX[nextSlot] = (short) sX;
			posY[nextSlot] = (short) sY;
			sizeW[nextSlot] = (short) sW;
			sizeH[nextSlot] = (short) sH;
			arcW[nextSlot] = (short) rectArcW;
			arcH[nextSlot] = (short) rectArcH;
			filled[nextSlot] = (boolean)sFill;
			anchor[nextSlot] = (int) sAnchor;
			colour[nextSlot] = (int) sColour;
			layer[nextSlot] = (short) sLayer;
			recordSlot();
		}
		
		/**
		 * For KIND_LINE, sW and sH are the line's end point, though the on-screen test reads them
		 * as a size.
		 */
		public static void addShape(byte sKind, int sX, int sY, int sW, int sH, int sAnchor, int sColour, int sLayer){
			if(!isOnScreen(sX, sY, sW, sH, sAnchor)){
				return;
			}
			kind[nextSlot] = sKind;
			posX[nextSlot] = (short) sX;
			posY[nextSlot] = (short) sY;
			sizeW[nextSlot] = (short) sW;
			sizeH[nextSlot] = (short) sH;
			anchor[nextSlot] = (int) sAnchor;
			colour[nextSlot] = (int) sColour;
			layer[nextSlot] = (short) sLayer;
			recordSlot();
		}		
		
		/**
		 * Covers filled or outlined rectangles, which need the fill flag but no arc values.
		 */
		public static void addFilledShape(byte sKind, int sX, int sY, int sW, int sH, boolean sFill, int sAnchor, int sColour, int sLayer){
			if(!isOnScreen(sX, sY, sW, sH, sAnchor)){
				return;
			}
			kind[nextSlot] = sKind;
			posX[nextSlot] = (short) sX;
			posY[nextSlot] = (short) sY;
			sizeW[nextSlot] = (short) sW;
			sizeH[nextSlot] = (short) sH;
			anchor[nextSlot] = (int) sAnchor;
			colour[nextSlot] = (int) sColour;
			filled[nextSlot] = (boolean) sFill;
			layer[nextSlot] = (short) sLayer;
			recordSlot();
		}
				
		/**
		 * getImage loads the image if needed, so queuing an uncached image reads it from disk
		 * here.
		 */
		public static void addImage(int sImageId, int sX, int sY, int sAnchor, byte sTransform, int sLayer){
			//	Check if On Screen, to know if we add it to the layers
			if(!isOnScreen(sX, sY, getImage(sImageId).getWidth(), getImage(sImageId).getHeight(), sAnchor)){
				return;
			}
			imageId[nextSlot] = (short)sImageId;
			posX[nextSlot] = (short) sX;
			posY[nextSlot] = (short) sY;
			// The region is the whole image, from (0, 0) at full width and height.
			srcX[nextSlot] = 0;
			srcY[nextSlot] = 0;
			srcW[nextSlot] = (short)getImage(sImageId).getWidth();
			srcH[nextSlot] = (short)getImage(sImageId).getHeight();
			anchor[nextSlot] = (int) sAnchor;
			transform[nextSlot] = (byte) sTransform;
			layer[nextSlot] = (short) sLayer;
			// drawSlot draws KIND_IMAGE with drawImageRegion.
			kind[nextSlot] = KIND_IMAGE;
			recordSlot();
		}	
	
		/**
		 * The region is in source-image pixels; the on-screen test uses its width and height as
		 * the drawn size.
		 */
		public static void addImageRegion(int sImageId, int sX, int sY, int sSrcX, int sSrcY, int sSrcW, int sSrcH, int sAnchor, byte sTransform, int sLayer){
			//	Check if On Screen, to know if we add it to the layers
			if(!isOnScreen(sX, sY, sSrcW, sSrcH, sAnchor)){
				return;
			}
			imageId[nextSlot] = (short)sImageId;
			posX[nextSlot] = (short) sX;
			posY[nextSlot] = (short) sY;
			srcX[nextSlot] = (short) sSrcX;
			srcY[nextSlot] = (short) sSrcY;
			srcW[nextSlot] = (short) sSrcW;
			srcH[nextSlot] = (short) sSrcH;
			anchor[nextSlot] = (int) sAnchor;
			transform[nextSlot] = (byte) sTransform;
			layer[nextSlot] = (short) sLayer;
			kind[nextSlot] = KIND_IMAGE;
			recordSlot();
		}
		
		/**
		 * Region bytes are {x, y, width, height} read as signed values, unlike drawTiledSprites,
		 * which converts them with toUnsigned.
		 */
		public static void addImageBytes(int sImageId, int sX, int sY, byte[] sRegion, int sAnchor, byte sTransform, int sLayer){
			//	Check if On Screen, to know if we add it to the layers
			if(!isOnScreen(sX, sY, sRegion[2], sRegion[3], sAnchor)){
				return;
			}
			imageId[nextSlot] = (short)sImageId;
			posX[nextSlot] = (short) sX;
			posY[nextSlot] = (short) sY;
			// A negative srcX or srcY makes drawImageRegion skip the slot when it is drawn.
			srcX[nextSlot] = (short) sRegion[0];
			srcY[nextSlot] = (short) sRegion[1];
			srcW[nextSlot] = (short) sRegion[2];
			srcH[nextSlot] = (short) sRegion[3];
			anchor[nextSlot] = (int) sAnchor;
			transform[nextSlot] = (byte) sTransform;
			layer[nextSlot] = (short) sLayer;
			kind[nextSlot] = KIND_IMAGE;
			recordSlot();
		}
		
		/**
		 * Same as addImageBytes, with the region given as shorts.
		 */
		public static void addImageShorts(int sImageId, int sX, int sY, short[] sRegion, int sAnchor, byte sTransform, int sLayer){
			//	Check if On Screen, to know if we add it to the layers
			if(!isOnScreen(sX, sY, sRegion[2], sRegion[3], sAnchor)){
				return;
			}
			imageId[nextSlot] = (short)sImageId;
			posX[nextSlot] = (short) sX;
			posY[nextSlot] = (short) sY;
			srcX[nextSlot] = (short) sRegion[0];
			srcY[nextSlot] = (short) sRegion[1];
			srcW[nextSlot] = (short) sRegion[2];
			srcH[nextSlot] = (short) sRegion[3];
			anchor[nextSlot] = (int) sAnchor;
			transform[nextSlot] = (byte) sTransform;
			layer[nextSlot] = (short) sLayer;
			kind[nextSlot] = KIND_IMAGE;
			recordSlot();
		}
		
		/**
		 * Same as addImageBytes, with the region given as ints and narrowed to shorts when stored.
		 */
		public static void addImageInts(int sImageId, int sX, int sY, int[] sRegion, int sAnchor, byte sTransform, int sLayer){
			//	Check if On Screen, to know if we add it to the layers
			if(!isOnScreen(sX, sY, sRegion[2], sRegion[3], sAnchor)){
				return;
			}
			imageId[nextSlot] = (short)sImageId;
			posX[nextSlot] = (short) sX;
			posY[nextSlot] = (short) sY;
			srcX[nextSlot] = (short) sRegion[0];
			srcY[nextSlot] = (short) sRegion[1];
			srcW[nextSlot] = (short) sRegion[2];
			srcH[nextSlot] = (short) sRegion[3];
			anchor[nextSlot] = (int) sAnchor;
			transform[nextSlot] = (byte) sTransform;
			layer[nextSlot] = (short) sLayer;
			kind[nextSlot] = KIND_IMAGE;
			recordSlot();
		}

		public static void drawImageRegion(Graphics g, int imgId, int posX, int posY, int srcX, int srcY, int srcW, int srcH, int anchor, int transform){
			// Ids from 100 up name map tiles and go through getMapTile; lower ids are dictionary
			// images.
			Image img = (imgId >= MAP_GRID_SIZE) ? getMapTile(imgId) : getImage(imgId);

			//Map the game's flip codes (1 mirror, 2 vertical flip, 3 both) to MIDP transforms
			int castedTransform = Sprite.TRANS_NONE;
			// Codes other than 1 to 3 fall back to TRANS_NONE.
			switch(transform){
				case 1:
					castedTransform = Sprite.TRANS_MIRROR;
					break;
				case 2:
					castedTransform = Sprite.TRANS_MIRROR_ROT180;
					break;
				case 3:
					castedTransform = Sprite.TRANS_ROT180;
					break;
			}
			
			// Visibility is tested again at draw time, since the camera may have moved since the
			// slot was queued.
			if(isOnScreen(posX, posY, srcW, srcH, anchor)){
				
				//Clip the region to the image bounds
				if(srcX + srcW >= img.getWidth()){srcW = img.getWidth() - srcX;}
				// A region that reaches the image's right or bottom edge is shortened to fit. For
				// example, width 64 with srcX 40 and srcW 30 gives 70 >= 64, so srcW becomes 24.
				if(srcY + srcH >= img.getHeight()){srcH = img.getHeight() - srcY;}
				
				// drawRegion throws when the region leaves the image, so empty or negative regions
				// are dropped here.
				if(srcW <= 0 || srcH <= 0 || srcX < 0 || srcY < 0){
					return;
				}

				// The anchor is passed through to drawRegion, so bottom-anchored regions are
				// placed by their bottom edge.
				g.drawRegion(img, srcX, srcY, srcW, srcH, castedTransform, posX, posY, anchor);
			}			
		}
		
		private static void recordSlot(){//Always ascending
			// The slot is listed before nextSlot advances, so the list records the index that was
			// just written.
			freeSlots[freeCount++] = nextSlot;
			//Prepare to loop back (may lead to overwriting without clearing)
			if(++nextSlot == MAX_SLOTS){
				nextSlot = 0;
			}
		}
		

		
		//	Draws the content recorded in a slot
		public static void drawSlot(Graphics g, int slot){			
			
			// Kinds outside 0 to 6 draw nothing.
			switch(kind[slot]){
				case SpriteDraw.KIND_ROUND_RECT:
					{	
						int posY0;
						// Under a TOP | LEFT anchor posY is the top edge; any other anchor is
						// treated as bottom-anchored, so the height is subtracted.
						posY0 = (anchor[slot] == (Graphics.TOP | Graphics.LEFT)) ? posY[slot] : posY[slot] - sizeH[slot];
						g.setColor((int)colour[slot]);					
						if(filled[slot]){
							g.fillRoundRect(posX[slot], posY0, sizeW[slot], sizeH[slot], arcW[slot], arcH[slot]);
						}
						else{
							g.drawRoundRect(posX[slot], posY0, sizeW[slot], sizeH[slot], arcW[slot], arcH[slot]);
						}
					}
					break;
					
				case SpriteDraw.KIND_RECT:
					{
						int posY1;
						posY1 = (anchor[slot] == (Graphics.TOP | Graphics.LEFT)) ? posY[slot] : posY[slot] - sizeH[slot];
						g.setColor((int)colour[slot]);	
						if(filled[slot]){
							g.fillRect(posX[slot], posY1, sizeW[slot], sizeH[slot]);
						}
						else{
							g.drawRect(posX[slot], posY1, sizeW[slot], sizeH[slot]);
						}							
					}
					break;	

				case SpriteDraw.KIND_ARC:
					{		
						int posY2;
						posY2 = (anchor[slot] == (Graphics.TOP | Graphics.LEFT))? posY[slot]: posY[slot] - sizeH[slot];
						g.setColor((int)colour[slot]);	
						if(filled[slot]){
							g.fillArc(posX[slot], posY2, sizeW[slot], sizeH[slot], arcW[slot], arcH[slot]);
						}
						else{
							g.drawArc(posX[slot], posY2, sizeW[slot], sizeH[slot], arcW[slot], arcH[slot]);
						}							
					}
					break;

				case SpriteDraw.KIND_LINE:
					g.setColor((int)colour[slot]);	
					// sizeW and sizeH hold the end point here, not a size.
					g.drawLine(posX[slot], posY[slot], sizeW[slot], sizeH[slot]);							
					break;	
					
				case SpriteDraw.KIND_TEXT:
					drawText(g, text[slot], posX[slot], posY[slot], anchor[slot], colour[slot]);		
					// The string is released after drawing so a reused slot holds no old text.
					text[slot] = null;
					break;	
						
				case SpriteDraw.KIND_IMAGE:
					// The short fields widen back to ints for the call; ids of 100 or more reach
					// the map-tile path.
					drawImageRegion(g, imageId[slot], posX[slot], posY[slot], srcX[slot], srcY[slot], srcW[slot], srcH[slot], anchor[slot], transform[slot]);
					break;

				case SpriteDraw.KIND_SCALED_IMAGE:
					// For scaled images srcX carries the percentage and transform carries the flip
					// type.
					drawScaledSprite(g, imageId[slot], posX[slot], posY[slot], srcX[slot], anchor[slot], transform[slot]);
					break;
					
			}
		}
		
		public static boolean isBitSet(short value, byte bit) {
			// Shifts the chosen bit down to position 0. For example, value 5 (binary 101) with bit
			// 2 gives (5 >> 2) & 1 = 1, so the result is true.
			return ((value >> bit) & 1) == 1;
		}
	
}
