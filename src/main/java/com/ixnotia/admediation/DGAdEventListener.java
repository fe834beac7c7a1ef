/*
 * Single callback that receives a DGAdEvent and answers with a boolean.
 */
package com.ixnotia.admediation;

public interface DGAdEventListener {
    boolean onAdDidLoadEvent(DGAdEvent event);
}
