import kd.bos.standin.Driver;

/**
 * Plays the host's part: logs in, opens the front-system config form and shows which connection fields
 * are required for two abutment methods.
 */
public class FrontSystemCfgExample {

    private static final String[] FIELDS = {"system_url", "driver_name", "db_address", "db_username", "db_password"};

    public static void main(String[] args) {
        Driver driver = Driver.login(1L, 100L).open("sim_front_system_cfg");
        // Method "3" runs first, then "1". Each set replaces the previous method, so each printed
        // line shows only the current method's required fields.
        for (String method : new String[]{"3", "1"}) {
            driver.set("abutment_method", method);
            StringBuilder line = new StringBuilder("abutment_method=" + method + " required:");
            for (String field : FIELDS) {
                // A field missing from the must-input map, or mapped to null or false, counts as
                // not required.
                if (Boolean.TRUE.equals(driver.view().getMustInput().get(field))) {
                    line.append(' ').append(field);
                }
            }
            System.out.println(line);
        }
    }
}
