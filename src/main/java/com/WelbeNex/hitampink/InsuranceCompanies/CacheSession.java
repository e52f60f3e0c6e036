package com.WelbeNex.hitampink.InsuranceCompanies;

/** The cache service as its screens hold it; they keep a reference and call nothing through it. */
public interface CacheSession {
}
