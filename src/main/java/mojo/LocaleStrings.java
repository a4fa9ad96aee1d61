/*
 * Combines two roles. Instances are growable listener lists for Notifier: addListener,
 * removeListener and recycle each return the list the caller must store, drawing lists from a
 * static free stack and pushing emptied ones back onto it. The static side loads the "mf" resource
 * header (loadResources) and the translation table (initLocale), then serves localize,
 * registerLocaleNames and verifyEntry from that shared state. During dispatch, a removal only
 * nulls its slot; holes are compacted afterward so entries do not shift under the running loop.
 */
package mojo;

import net.brinevio.radiant.lite.LongKeyHashMap;

class LocaleStrings
{   
  /**
   * Top of a stack of unused lists, chained through nextFree.
   */
  private static LocaleStrings freePool;

  private LocaleStrings nextFree;
  /**
   * count is the number of live listeners and size the number of used slots, holes included, so
   * count ≤ size.
   */
  private int count;
  private int size;
  private boolean dispatching;
  private CacheUtils[] listeners = new CacheUtils[8];
  
  private static String[] keys;
  
  private static int[] keyOffsets;
  
  private static int[] keyLengths;
  
  private static LongKeyHashMap translations;
  
  static String[] entryNames;
  
  static String language;
  
  static String[] localeLists;
  
  static String vendor;
  
  static String version;
  
  static String title;
  
  private LocaleStrings()
  {
  }
  
  static LocaleStrings addListener(LocaleStrings target, CacheUtils listener)
  {
    LocaleStrings notifier = target;
    
    if (notifier == null)
    {
      if (freePool != null)
      {
        notifier = freePool;
        freePool = notifier.nextFree;
        notifier.nextFree = null;
      }
      else
      {
        notifier = new LocaleStrings();
      }
    }
    
    // A full array is compacted in place if it has holes and no dispatch is running; otherwise its
    // capacity doubles.
    if (notifier.listeners.length == notifier.size)
    {
      if ((!notifier.dispatching) && (notifier.count != notifier.size))
      {
        notifier.compact();
      }
      else
      {
        int length = notifier.listeners.length;
        CacheUtils[] newListeners = new CacheUtils[length * 2];
        
        Platform.copy(notifier.listeners, 0, newListeners, 0, length);
        notifier.listeners = newListeners;
      }
    }
    
    notifier.count += 1;
    notifier.listeners[(notifier.size++)] = listener;
    
    return notifier;
  }
  
  /**
   * Translations are installed only when the device language differs from "en", both "nls" and
   * "nls_<language>" exist, and the two arrays have equal length; otherwise language stays "en"
   * and localize returns its input.
   */
  static void initLocale()
  {
    language = "en";
    
    String currentLocale = Platform.getLanguage();
    if (!language.equals(currentLocale))
    {
      DataReader keysReader = Platform.readAsset("nls");
      if (keysReader != null)
      {
        DataReader localeReader = Platform.readAsset("nls_" + currentLocale);
        if (localeReader != null)
        {
          String[] keyNames = keysReader.readAsciiArray();
          String[] localized = localeReader.readStringArray();
          
          keysReader.release();
          localeReader.release();
          if (keyNames.length == localized.length)
          {
            translations = new LongKeyHashMap(keyNames.length, 
              70);
            for (int i = 0; i < keyNames.length; i++)
            {
              String translation = localized[i];
              // Empty translations are left out, so those keys fall back to the source text.
              if (translation.length() != 0)
              {
                long key = CacheUtils.hashString(keyNames[i]);
                
                translations.put(key, translation);
              }
            }
            language = currentLocale;
            
            registerLocaleNames(currentLocale);
          }
        }
      }
    }
  }
  
  /**
   * Nulls only the first matching slot; when no live listeners remain and no dispatch is running,
   * the list goes to the pool and null is returned.
   */
  static LocaleStrings removeListener(LocaleStrings target, CacheUtils listener)
  {
    LocaleStrings source = target;
    if (source != null)
    {
      int count = source.size;
      CacheUtils[] cbs = source.listeners;
      for (int i = 0; i < count; i++) {
        if (cbs[i] == listener)
        {
          source.count -= 1;
          cbs[i] = null;
          break;
        }
      }
      if ((source.count <= 0) && (!source.dispatching))
      {
        source.pushToPool();
        source = null;
      }
    }
    return source;
  }
  
  static void loadResources()
  {
    // Any failed check throws IllegalStateException. The header is a 2-byte magic, a 2-byte length
    // that must equal the asset size, and a CacheUtils.crc32 value over the bytes after the 8-byte
    // header, checked before those bytes are decoded in place.
    DataReader rd = Platform.readAsset("mf");
    if (rd == null) {
      throw new IllegalStateException();
    }
    int length = rd.remaining();
    if (length < 8) {
      throw new IllegalStateException();
    }
    int magic = rd.readShort() & 0xFFFF;
    if (magic != 44252) {
      throw new IllegalStateException();
    }
    int xorSize = rd.readShort() & 0xFFFF;
    if (length != xorSize) {
      throw new IllegalStateException();
    }
    int crc = rd.readInt();
    if (CacheUtils.crc32(rd.buffer, 8, xorSize - 8) != crc) {
      throw new IllegalStateException();
    }
    xorDecode(rd.buffer, 8, xorSize - 8);
    
    rd.readAscii();
    
    title = rd.readAscii();
    version = rd.readAscii();
    vendor = rd.readAscii();
    
    // Each key is followed by two ints that verifyEntry compares against a loaded asset.
    int keyCount = rd.readShort();
    keys = new String[keyCount];
    keyOffsets = new int[keyCount];
    keyLengths = new int[keyCount];
    for (int i = 0; i < keyCount; i++)
    {
      keys[i] = rd.readAscii();
      
      keyOffsets[i] = rd.readInt();
      keyLengths[i] = rd.readInt();
    }
    int entryCount = rd.readShort();
    entryNames = new String[entryCount];
    for (int i = 0; i < entryCount; i++) {
      entryNames[i] = rd.readAscii();
    }
    int entryCount2 = rd.readShort();
    if (entryCount2 > 0)
    {
      // Sized by entryCount so the sparse index values address entryNames slots; entries not
      // listed stay null.
      localeLists = new String[entryCount];
      for (int i = 0; i < entryCount2; i++)
      {
        int index = rd.readShort();
        String combined = rd.readAscii();
        localeLists[index] = combined;
      }
    }
  }
  
  static LocaleStrings recycle(LocaleStrings target)
  {
    LocaleStrings source = target;
    if (source == null)
    {
      source = null;
    }
    else
    {
      CacheUtils[] cbs = source.listeners;
      for (int i = 0; i < source.size; i++) {
        cbs[i] = null;
      }
      source.count = 0;
      source.size = 0;
      // Inside a dispatch the object is kept and returned, since the running loop still holds its
      // array; the nulled slots are simply skipped.
      if (!source.dispatching)
      {
        source.pushToPool();
        source = null;
      }
    }
    return source;
  }
  
  final void dispatch(int action, Object target, Object extra)
  {
    // size is read once, so listeners added by a callback are not called in this pass, while
    // removed ones are nulled and skipped.
    dispatching = true;
    int size = this.size;
    CacheUtils[] listeners = this.listeners;
    for (int i = 0; i < size; i++)
    {
      CacheUtils l = listeners[i];
      if (l != null) {
        l.onCallback(action, target, extra);
      }
    }
    if (count != this.size) {
      compact();
    }
    dispatching = false;
  }
  
  static String localize(String string)
  {
    String s = string;
    if (translations != null)
    {
      long key = CacheUtils.hashString(s);
      Object localized = translations.get(key);
      if (localized != null) {
        s = (String)localized;
      }
    }
    return s;
  }
  
  static void registerLocaleNames(String localeName)
  {
    if (localeLists != null)
    {
      int cnt = entryNames.length;
      for (int i = 0; i < cnt; i++)
      {
        String localeList = localeLists[i];
        if (localeList != null)
        {
          int localeLen = localeName.length();
          int listLen = localeList.length();
          boolean found = false;
          for (int j = 0; j < listLen; )
          {
            int k = localeList.indexOf(',', j + 1);
            if (k == -1) {
              k = listLen;
            }
            if ((k - j == localeLen) && 
              (localeList.regionMatches(j, localeName, 0, localeLen)))
            {
              found = true;
              break;
            }
            j = k + 1;
          }
          if (found)
          {
            String name = entryNames[i];
            int dot = name.lastIndexOf('.');
            
            StrBuilder sb = new StrBuilder(name.length() + 1 + localeName.length());
            sb.appendRange(name, 0, dot);
            sb.append('@');
            sb.appendObject(localeName);
            sb.appendRange(String.valueOf(name), dot, name.length());
            entryNames[i] = sb.toString();
          }
        }
      }
    }
  }
  
  private void compact()
  {
    int size = this.size;
    CacheUtils[] listeners = this.listeners;
    
    int dst = 0;
    // Order-preserving: live listeners slide to the front and the tail is cleared, leaving count
    // equal to size.
    for (int src = 0; src < size; src++)
    {
      CacheUtils current = listeners[src];
      if (current != null)
      {
        listeners[(dst++)] = current;
      }
    }
    for (int i = dst; i < size; i++) {
      listeners[i] = null;
    }
    count = dst;
    this.size = dst;
  }
  
  static String[] localizeAll(String[] strings)
  {
    if (translations != null) {
      // Replaces the entries in place and returns the same array.
      for (int i = 0; i < strings.length; i++)
      {
        String s = strings[i];
        strings[i] = localize(s);
      }
    }
    return strings;
  }
  
  // XORs the buffer with a multiply-with-carry keystream, four bytes per step.
  static void xorDecode(byte[] buffer, int offset, int length)
  {
    // Since the step is an XOR with a keystream from fixed seeds, running it again on the output
    // restores the input.
    int words = length / 4;
    int m_z = 362436069;
    int m_w = 521288629;
    for (int wordIndex = 0; wordIndex < words; wordIndex++)
    {
      int mask = (m_z << 16) + m_w;
      buffer[(offset++)] ^= mask >> 0;
      buffer[(offset++)] ^= mask >> 8;
      buffer[(offset++)] ^= mask >> 16;
      buffer[(offset++)] ^= mask >> 24;
      m_z = 36969 * (m_z & 0xFFFF) + (m_z >> 16 & 0xFFFF);
      m_w = 18000 * (m_w & 0xFFFF) + (m_w >> 16 & 0xFFFF);
    }
    // Leftover bytes take the low bytes of the next mask, so a length of 10 gives two full words
    // and two tail bytes.
    int tail = length & 0x3;
    int mask = (m_z << 16) + m_w;
    for (int i = 0; i < tail; i++) {
      buffer[(offset++)] ^= mask >> i * 8;
    }
  }
  
  /**
   * Returns reader unchanged when it is null, when no key table is loaded, or when resourceName is
   * not a key. For a listed key, reader.limit must equal the key's first stored int and
   * CacheUtils.crc32 of buffer[0, limit) its second; otherwise null.
   */
  static DataReader verifyEntry(String resourceName, DataReader reader)
  {
    DataReader result = reader;
    if ((result == null) || (keys == null))
    {
      result = reader;
    }
    else
    {
      int entryIndex = -1;
      for (int i = 0; i < keys.length; i++) {
        if (resourceName.equals(keys[i]))
        {
          entryIndex = i;
          break;
        }
      }
      if (entryIndex == -1)
      {
        result = reader;
      }
      else
      {
        int expectedOffset = keyOffsets[entryIndex];
        int expectedLength = keyLengths[entryIndex];
        if (result.limit != expectedOffset)
        {
          result = null;
        }
        else
        {
          int crc = CacheUtils.crc32(result.buffer, 0, expectedOffset);
          if (crc != expectedLength) {
            result = null;
          }
        }
      }
    }
    return result;
  }
  
  private void pushToPool()
  {
    nextFree = freePool;
    freePool = this;
  }
}
