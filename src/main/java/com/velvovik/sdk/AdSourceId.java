/*
 * Gives each ad source a fixed integer code, kept as compile-time constants on a source-only
 * annotation type.
 */
package com.velvovik.sdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface AdSourceId {

    int GOOGLE_ADS = 0;
    int LIFTOFF_MONETIZE = 1;
    int KIDOZ = 2;
    int CHARTBOOST = 3;
    /**
     * Codes are not listed in numeric order; APPLOVIN is 5 while UNITY_ADS below it is 4.
     */
    int APPLOVIN = 5;
    int UNITY_ADS = 4;
    int SUPER_AWESOME = 6;
    int STARTIO = 7;
    int AUDIENCE_NETWORK = 9;
    int CAS_EXCHANGE = 8;
    int INMOBI = 10;
    int DT_EXCHANGE = 11;
    int MYTARGET = 12;
    int CROSSPROMO = 13;
    int IRONSOURCE = 14;
    int YANDEX_ADS = 15;
    int HYPRMX = 16;
    int SMAATO = 18;
    int BIGO = 19;
    int OGURY = 20;
    int MADEX = 21;
    int LOOPME = 22;
    int MINTEGRAL = 23;
    int PANGLE = 24;
    int YSO_NETWORK = 25;


    /**
     * Codes 17 and 26 to 29 are unassigned.
     */
    int DSP_EXCHANGE = 30;
    int LAST_PAGE_AD = 31;
    int CUSTOM = 32;
    int UNKNOWN = 33;

}
