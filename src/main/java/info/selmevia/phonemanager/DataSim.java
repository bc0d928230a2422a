/*
 * Carries one row of the SIM table between DBHelperSim and its callers as plain fields with
 * getters and setters. DBHelperSim fills it through the seven-argument constructor in getSim and
 * through setters in getAllSim, and reads its fields back when inserting or updating.
 */
package info.selmevia.phonemanager;

public class DataSim {

    /**
     * Stays 0 until set from the database. AUTOINCREMENT keys start at 1, so 0 matches no stored
     * row, and an update or delete using it changes nothing.
     */
    int idpk = 0;
    String name = null;
    String subscriberid = null;

    String carriername = null;
    String countryiso = null;

    /**
     * Timestamps are kept as the text the database returns, in the yyyy-MM-dd HH:mm:ss form that
     * DBHelperSim writes.
     */
    String createdate = null;
    String modifydate = null;

    boolean initialized = false;
    boolean dirty = false;

    int rowIndex = -1;

    /**
     * Leaves every field at its default; DBHelperSim.getAllSim then fills it through the setters.
     */
    public DataSim () {

    }

    public DataSim (int idpk, String name,
                    String subscriberid,
                    String carriername,
                    String countryiso,
                    String createdate, String modifydate) {

        this.idpk = idpk;
        this.name = name;
        this.subscriberid = subscriberid;

        this.carriername = carriername;
        this.countryiso = countryiso;

        this.createdate = createdate;
        this.modifydate = modifydate;
    }

    public void setIdpk(int idpk) {
        this.idpk = idpk;
    }
    public int getIdpk() {
        return this.idpk;
    }


    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return this.name;
    }

    public void setSubscriberid(String subscriberid) {
        this.subscriberid = subscriberid;
    }
    public String getSubscriberid() {
        return this.subscriberid;
    }

    public void setCarriername(String carriername) {
        this.carriername = carriername;
    }
    public String getCarriername() {
        return this.carriername;
    }

    public void setCountryiso(String countryiso) {
        this.countryiso = countryiso;
    }
    public String getCountryiso() {
        return this.countryiso;
    }

    public void setCreatedate(String createdate) {
        this.createdate = createdate;
    }
    public String getCreatedate() {
        return this.createdate;
    }

    public void setModifydate(String modifydate) {
        this.modifydate = modifydate;
    }
    public String getModifydate() {
        return this.modifydate;
    }



}
