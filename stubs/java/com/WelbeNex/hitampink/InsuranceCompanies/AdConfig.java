// Stand-in for the ad service's settings: the ad sizes a screen asks for.
package com.WelbeNex.hitampink.InsuranceCompanies;

public class AdConfig {

    public enum AdSize { BANNER, DEFAULT }
}
