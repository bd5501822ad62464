/*
 * Holds one visitor's details as strings, set once by the constructor and read through getters.
 * Values that look numeric, such as visit count and time online, stay strings; VisitorsAdapter
 * parses timeOn as seconds.
 */
package com.quabero.quabero_livechat.visitors_and_chats;

public class Visitor {
    /**
     * There are no setters, so every field is fixed after construction.
     */
    private String
            visits,
            title,
            url,
            name,
            ip,
            countryName,
            countryCode,
            city,
            timeOn,
            sessionId,
            status,
            browser,
            os,
            visitorId;

    /**
     *  Constructor
     */
    public Visitor(String visits,
                   String title,
                   String url,
                   String name,
                   String ip,
                   String countryName,
                   String city,
                   String countryCode,
                   String timeOn,
                   String sessionId,
                   String status,
                   String browser,
                   String os,
                   String visitorId)
    {
        // The parameters run countryName, city, countryCode, unlike the field order, so a caller
        // that passes the code before the city stores each value in the other's field.
        this.visits = visits;
        this.title = title;
        this.url = url;

        // visitor name
        this.name = name;
        this.ip = ip;
        this.countryName = countryName;
        this.countryCode = countryCode;
        this.city = city;
        this.timeOn = timeOn;
        this.sessionId = sessionId;
        this.status = status;
        this.browser = browser;
        this.os = os;
        this.visitorId = visitorId;
    }

    /*

        GETTER METHODS.

     */


    public String getName() {

        return name;
    }
    /**
     * Returns the page title; getUrl returns the address.
     */
    public String getPage() {
        return title;
    }
    public String getStatus() {
        return status;
    }
    public String getCountryCode() {
        return countryCode;
    }
    public String getCountryName() {
        return countryName;
    }

    public String getCity() {
        return city;
    }
    public String getSessionId() {
        return sessionId;
    }
    public String getVisitorId() {
        return visitorId;
    }

    public String getOs() {
        return os;
    }
    public String getBrowser() {
        return browser;
    }
    public String getUrl() {
        return url;
    }

    /**
     * Seconds online as text; VisitorsAdapter passes it to Integer.parseInt, so it must be a plain
     * integer.
     */
    public String getTimeOn() {
        return timeOn;
    }
    public String getVisits() {
        return visits;
    }

} // Class END
