/*
 * Mutable holder for one interface's name, address and traffic counters.
 */
package info.selmevia.phonemanager;

public class InterfaceData {
    public String ipAddress;
    public String name;
    public long uploadByte;
    public long downloadByte;
    public long uploadPacket = 0;
    public long downloadPacket = 0;
}
