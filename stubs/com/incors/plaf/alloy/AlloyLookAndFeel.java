package com.incors.plaf.alloy;

import java.util.HashMap;
import java.util.Map;
import javax.swing.plaf.metal.MetalLookAndFeel;

// Stand-in for the Alloy look and feel: the Metal look and feel, with the properties it is given kept unused.
public class AlloyLookAndFeel extends MetalLookAndFeel {

    private static final Map properties = new HashMap();

    public static void setProperty(String key, String value) {
        properties.put(key, value);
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
