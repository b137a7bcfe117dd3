package com.almetix.uniplugin_iapppdf;

/**
 * Constants shared by the plugin's screens; DocumentActivity implements it.
 */
public interface Constants {
}
