/*
 * Describes sprite sheets split over several textures. read decodes a name prefix, texture sizes
 * and, per frame, a texture id and a four-short rectangle. Textures load as prefix plus index plus
 * .png and are tracked by one bit per texture in loadedMask; setVisibleFrames keeps only those
 * used by visible frames. buildFrame cuts a frame out of its texture and caches it, so that
 * texture must be loaded first. loadAll fills the static sheet list that findSheet searches by
 * prefix.
 */
package mojo;

public final class SpriteSheet extends ObjectTable {
	
	private static SpriteSheet[] sheets;
	
	private String prefix;
	private short[] textureSizes;
	private short[] frameMap;
	private short[] rects;
	private int loadedMask;
	private QuadSprite[] frames;
	private QuadSprite[] frameCache;
	
	@Override
	final public void read(DataReader dr) {
		prefix = dr.readAscii();
        
        // Two shorts per texture.
        textureSizes = new short[dr.readShort() * 2];
        dr.readShorts(textureSizes, 0, textureSizes.length);
        
        // Without feature 1 every texture size is rounded to a power of two.
        if (!GlState.isFlagSet(1)) {
        	for (int i = 0; i != textureSizes.length; i++) {
        		textureSizes[i] = (short) CacheUtils.nextPowerOfTwo(textureSizes[i]);
			}
        }
        
        int numFrames = dr.readShort();
        
        frameMap = new short[1 * numFrames];
        rects = new short[4 * numFrames];
        
        int numTextures = 0;
        
        for (int i = 0; i != numFrames; i++) {
			int texId = dr.readShort();
			dr.readShorts(rects, i * 4, 4);
			
			frameMap[i] = (short) texId;
			numTextures = Math.max(numTextures, texId);
		}
        
        // One slot per texture id from 0 up to the highest id seen.
        frames = new QuadSprite[numTextures + 1];
        loadedMask = 0;
	}
	
	final public void loadFrames() {
    	for (int i = 0; i != frames.length; i++) {
			if ((loadedMask & 1 << i) == 0) {
				frames[i] = loadFrame(i);
				loadedMask |= 1 << i;
			}
		}
    }

    final public void setVisibleFrames(boolean[] visible) {
		// Collect the textures used by visible frames
		int filter = 0;
		for (int j = 0; j != visible.length; j++) {
			if (visible[j]) {
				// Bit t is set when any visible frame uses texture t; e.g. visible frames on
				// textures 0 and 2 give filter 5.
				filter |= 1 << frameMap[j];
			}
		}
		
		// Free all unused textures
		for (int i = 0, n = frames.length; i < n; i++) {
			int bit = 1 << i;
			if (((loadedMask & bit) != 0) && ((bit & filter) == 0)) {
				frames[i].dispose();
				frames[i] = null;
			}
		}
		
		// Load all required textures
		for (int i = 0, n = frames.length; i < n; i++) {
			int bit = 1 << i;
			if (((loadedMask & bit) == 0) && ((bit & filter) != 0)) {
				frames[i] = loadFrame(i);
			}
		}
		
		// Afterwards exactly the needed textures are loaded, so the mask is replaced rather than
		// merged.
		loadedMask = filter;
    }
	
    private QuadSprite loadFrame(int index) {
    	return Platform.loadSprite(prefix + index + ".png");
    }
    
    final public short[] getTextureSizes() {
    	return textureSizes;
    }
    
    final public QuadSprite getFrame(int index) {
		int texture = frameMap[index];
		return frames[texture];
	}
	
	final public int getFrameCount() {
    	return frameMap.length;
	}

    final public short[] getFrameMap() {
		return frameMap;
	}
    
    final public void cacheAllFrames() {
		for (int i = 0, n = frameMap.length; i < n; i++) {
			buildFrame(i);
		}
	}
	
    /**
     * Lazily cuts frame index from its texture using rects[4*index] to rects[4*index+3] and keeps
     * the result in frameCache.
     */
    final public QuadSprite buildFrame(int index) {
		if (frameCache == null) {
			frameCache = new QuadSprite[frameMap.length];
		}
		QuadSprite frame = frameCache[index];
		if (frame == null) {
			QuadSprite texture = getFrame(index);
			int offset = index << 2;
			frame = texture.subRegion(
					rects[offset + 0],
					rects[offset + 1],
					rects[offset + 2],
					rects[offset + 3]);
			frameCache[index] = frame;
		}
		return frame;
	}

    final public short[] getRects() {
		return rects;
	}

    public static SpriteSheet findSheet(String name) {
    	// Matches on prefix in order; returns null when no sheet has that name.
    	for (int i = 0; i < sheets.length; i++) {
			SpriteSheet sheet = sheets[i];
			if (name.equals(sheet.prefix)) {
				return sheet;
			}
		}
    	return null;
    }
    
    public static void loadAll(String url) {
		DataReader dr = Platform.readAsset(url);
		
		int count = dr.readShort();
		sheets = new SpriteSheet[count];
		
		// Skips the 2 + 2*count units that follow the count, before the sheet records.
		dr.skip(2 + count * 2);
		
		for (int i = 0; i < count; i++) {
			SpriteSheet sheet = new SpriteSheet();
			sheet.read(dr);
			sheets[i] = sheet;
		}
		
		dr.release();
	}
	
}
