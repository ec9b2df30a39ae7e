/*
 * Serializable record of one notification's title, app label and package name, set once in the
 * constructor and sent inside the "Msg" broadcast list.
 */
package rocks.gorjan.readmynotifications;

import java.io.Serializable;

public class NotificationModel implements Serializable{
    private String title;
    private String application;
    private String packageName;

    public NotificationModel(String title, String application, String packageName) {
        this.title = title;
        this.application = application;
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public String getApplication() {
        return application;
    }

    public String getPackageName(){
        return packageName;
    }
}
