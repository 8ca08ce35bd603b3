/*
 * Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: an ad service is
 * not rebuilt here. Only the members the project calls; a load always succeeds.
 */
package com.google.ads;

/**
 * An ad that reports to an AdListener.
 */
public interface Ad {
}
