package com.incors.plaf.alloy;

import javax.swing.plaf.metal.MetalLookAndFeel;

// Stand-in for the Alloy look and feel: the Metal look and feel; the Alloy properties it is given have no effect on it.
public class AlloyLookAndFeel extends MetalLookAndFeel {

    public static void setProperty(String key, String value) {
    }

    public String getName() {
        return "Alloy (stand-in)";
    }

    public String getID() {
        return "AlloyStandIn";
    }

    public String getDescription() {
        return "Stand-in for the Alloy look and feel, based on Metal";
    }
}
