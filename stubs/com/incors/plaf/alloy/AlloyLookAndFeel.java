package com.incors.plaf.alloy;

import javax.swing.plaf.metal.MetalLookAndFeel;

// SKELETON: to be written for real
public class AlloyLookAndFeel extends MetalLookAndFeel {
    public static void setProperty(String key, String value) {}
}
