/*
 * Keeps a static object table decoded from an asset by load and indexed by get; subclasses
 * override read to decode one entry.
 */
package mojo;

public class ObjectTable extends Notifier {
	
	private static ObjectTable[] entries;
	
	public void read(DataReader dr) {
		
	}
	
    public static ObjectTable get(int index) {
        return entries[index];
    }
	
    public static void load(String url) {
        Sprite2 type = new Sprite2();
        
        DataReader dr = Platform.readAsset(url);
        entries = dr.readObjects(type);
        dr.release();
    }
}
