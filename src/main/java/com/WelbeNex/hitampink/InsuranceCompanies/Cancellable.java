/*
 * Lets a worker poll isCancelled between steps while another thread calls cancel.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

/** A running job that another thread may stop. */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
