/*
 * A mutable holder for the signed-in user's profile: contact details, time zone, account flags and
 * the linked OAuth clients. Each value is a private field with a plain getter and setter, with no
 * checks and no defaults beyond Java's: strings and the list start as null, flags as false.
 */
package com.mivirix.app.lib.http.pojo;

import java.util.List;

/** The user's profile. A Java bean: callers read it both as properties and through getters. */
public class UserInfoPo {
    /**
     * Setters store whatever they are given, null included, so every reader has to handle null.
     */
    private String avatar, nickname, email, phone, authCode, countryNumberCode, timezone, nameByThree;
    /**
     * The boolean getters use the is prefix, so as bean properties they read as visit, readySetPwd
     * and linkAlexa.
     */
    private boolean visit, readySetPwd, linkAlexa;
    private List<String> linkedOauthClient;

    public String getAvatar() { return avatar; }
    public void setAvatar(String v) { avatar = v; }
    public String getNickname() { return nickname; }
    public void setNickname(String v) { nickname = v; }
    public String getEmail() { return email; }
    public void setEmail(String v) { email = v; }
    public String getPhone() { return phone; }
    public void setPhone(String v) { phone = v; }
    public String getAuthCode() { return authCode; }
    public void setAuthCode(String v) { authCode = v; }
    public String getCountryNumberCode() { return countryNumberCode; }
    public void setCountryNumberCode(String v) { countryNumberCode = v; }
    public String getTimezone() { return timezone; }
    public void setTimezone(String v) { timezone = v; }
    /** the name of the third-party account the user signed in with, or null */
    public String getNameByThree() { return nameByThree; }
    public void setNameByThree(String v) { nameByThree = v; }
    /** a visitor (temporary) account */
    public boolean isVisit() { return visit; }
    public void setVisit(boolean v) { visit = v; }
    public boolean isReadySetPwd() { return readySetPwd; }
    public void setReadySetPwd(boolean v) { readySetPwd = v; }
    public boolean isLinkAlexa() { return linkAlexa; }
    public void setLinkAlexa(boolean v) { linkAlexa = v; }
    /**
     * The getter returns the stored list reference and the setter keeps the caller's list, so a
     * change made through either shows up in this object.
     */
    public List<String> getLinkedOauthClient() { return linkedOauthClient; }
    public void setLinkedOauthClient(List<String> v) { linkedOauthClient = v; }
}
