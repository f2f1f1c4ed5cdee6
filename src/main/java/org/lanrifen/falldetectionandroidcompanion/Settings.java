package org.lanrifen.falldetectionandroidcompanion;

/**
 * What MainActivity saves to settings.json with Gson. A new Settings holds the first launch's
 * values: no contact, no delay and detection on, as MonitorService starts.
 */
class Settings
{
    private String name = "";
    private String phoneNumber = "";
    private int delay = 0;          // seconds before the alert is sent
    private boolean enabled = true;

    String getName(){return name;}
    void setName(String name){this.name = name;}
    String getPhoneNumber(){return phoneNumber;}
    void setPhoneNumber(String phoneNumber){this.phoneNumber = phoneNumber;}
    int getDelay(){return delay;}
    void setDelay(int delay){this.delay = delay;}
    boolean isEnabled(){return enabled;}
    void setEnabled(boolean enabled){this.enabled = enabled;}
}
