/*
 * Holds a user's open id and token, both fixed at construction.
 */
package led.am.doit.dohome.Bean;

public class UserBean {
    private final String openId;
    private final String token;

    public UserBean(String openId, String token) {
        this.openId = openId;
        this.token = token;
    }

    public String getOpenId() {
        return openId;
    }

    public String getToken() {
        return token;
    }
}
