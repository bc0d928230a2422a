/*
 * A per-app storage record: name, description and package, the code, cache, data and total sizes
 * as display strings, and the total again as a long.
 */
package info.selmevia.phonemanager;

public class StorageData
{
    public String name = "";
    public String description = "";
    public String packageName = "";

    public String codeSize = "";
    public String cacheSize = "";
    public String dataSize = "";
    public String totalSize = "";
    public long totalSizeNum = 0;
}
