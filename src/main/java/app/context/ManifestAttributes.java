/*
 * Answers manifest attribute lookups from a fixed table of alternating name and value strings;
 * getManifestAttribute scans the names at even indexes and returns the value after the first
 * match, or null when none matches.
 */
package app.context;

public class ManifestAttributes 
{
	public static String packageName = "com.renrelix.soshuqyyyyy"; 
	static String[] manifestEntries = new String[] {
		"Manifest-Version", "1.0", 
		"Ant-Version", "Apache Ant 1.7.0",
		"Created-By", "1.6.0-b105 (Sun Microsystems Inc.)", 
		"MIDlet-1", "仙道问情-万剑归宗,/icon.png,Main", 
        "MIDlet-Vendor", "Example Vendor",
        "MIDlet-Name", "仙道问情-万剑归宗", 
        "MIDlet-Icon", "/icon.png", 
        "needCopyRight", "1",
        "MIDlet-Version", "1.0",
        "MicroEdition-Configuration", "CLDC-1.0",
        "MicroEdition-Profile", "MIDP-2.0"
    };   
	
	static public String getManifestAttribute(String name)
	{
		for(int i = 0; i < manifestEntries.length; i += 2)
			if(manifestEntries[i].equals(name))
				return manifestEntries[i + 1];
		
		return null;
	}
}
