package calrinor;

/**
 * Represents a color (similar to System.Drawing.Color).
 *
 */
public class CalriNorColor {
    /**
     * Entries are packed ARGB ints in the order of CalriNorKnownColor constants, so reordering or
     * inserting an enum constant silently shifts every color after it.
     */
    private static final int[] KnownColorTable;
    static
    {
        // ARGB values indexed by CalriNorKnownColor ordinal
        KnownColorTable = new int[]
        {-984833, -332841, -16711681, -8388652, -983041, -657956, -6972,
        -16777216, -5171, -16776961, -7722014, -5952982, -2180985, -10510688, -8388864,
        -2987746, -32944, -10185235, -1828, -2354116, -16711681, -16777077,
        -16741493, -4684277, -5658199, -16751616, -4343957, -7667573, -11179217,
        -29696, -6737204, -7667712, -1468806, -7357301, -12042869, -13676721,
        -16724271, -7077677, -60269, -16728065, -9868951, -14774017, -5103070,
        -1296, -14513374, -65281, -2302756, -460545, -10496, -2448096,
        -8355712, -16744448, -5374161, -983056, -38476, -3318692, -11861886,
        -16, -989556, -1644806, -3851, -8586240, -1331, -5383962,
        -1015680, -2031617, -329006, -2894893, -7278960, -18751, -24454, -14634326,
        -7876870, -8943463, -5192482, -32, -16711936, -13447886, -331546, -65281,
        -8388608, -10039894, -16777011, -4565549, -7114533, -12799119, -8689426,
        -16713062, -12004916, -3730043, -15132304, -655366, -6943, -6987, -8531,
        -16777088, -133658, -8355840, -9728477, -23296, -47872, -2461482,
        -1120086, -6751336, -5247250, -2396013, -4139, -9543, -3308225, -16181,
        -2252579, -5185306, -8388480, -65536, -4419697, -12490271, -7650029,
        -360334, -744352, -13726889, -2578, -6270419, -4144960, -7876885,
        -9807155, -9404272, -1286, -16711809, -12156236, -2968436, -16744320,
        -2572328, -40121, 16777215, -12525360, -1146130, -663885, -1, -657931,
        -256, -6632142};
    }

    private final int alpha, red, green, blue;

    /**
     * Creates a new CalriNorColor instance.
     *
     * @param a the alpha component.
     * @param r the red component.
     * @param g the green component.
     * @param b the blue component.
     */
    public CalriNorColor(int a, int r, int g, int b) {
        //  Value must be within a certain range.
        this.alpha = checkComponent(a, "a");
        // Each component is checked separately, so the first out-of-range one in a, r, g, b order
        // names itself in the exception.
        this.red   = checkComponent(r, "r");
        this.green = checkComponent(g, "g");
        this.blue  = checkComponent(b, "b");
    }

    /**
     * Creates a new CalriNorColor instance.
     *
     * @param r the red component.
     * @param g the green component.
     * @param b the blue component.
     */
    public CalriNorColor(int r, int g, int b) {
        // Three-component colors are always fully opaque, which also makes toString drop the alpha
        // pair.
        this(255, r, g, b);
    }

    /**
     * Gets the alpha component.
     */
    public int getAlpha() {
        return alpha;
    }

    /**
     * Gets the red component.
     */
    public int getRed() {
        return red;
    }

    /**
     * Gets the green component
     */
    public int getGreen() {
        return green;
    }

    /**
     * Gets the blue component.
     */
    public int getBlue() {
        return blue;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        //  The alpha component is omitted when the color is fully opaque.
        return alpha == 255
                ? String.format("#%02X%02X%02X", red, green, blue)
                : String.format("#%02X%02X%02X%02X", alpha, red, green, blue);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof CalriNorColor) {
            CalriNorColor other = (CalriNorColor) obj;
            return alpha == other.alpha && red == other.red && green == other.green && blue == other.blue;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Equal colors always pack to the same ARGB int, so this stays consistent with equals, and
        // distinct colors never collide.
        return toArgb();
    }

    /**
     * Convert this color to an ARGB value.
     */
    public int toArgb() {
        // With alpha above 127 the result is negative, e.g. opaque black (255,0,0,0) gives
        // -16777216, matching the packed form of the known color table.
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Convert this color to an ABGR value.
     */
    public int toAbgr() {
        return (alpha << 24) | (blue << 16) | (green << 8) | red;
    }

    /**
     * Retrieves the specified {@link CalriNorKnownColor} color.
     *
     * @param color the {@link CalriNorKnownColor} color for which to retrieve.
     */
    public static CalriNorColor fromKnownColor(CalriNorKnownColor color) {
        int index = color.ordinal();
        // Lengths of the table and the enum are not tied together, so an enum constant past the
        // end of the table fails here instead of with an array index error.
        if(index < 0 || index >= KnownColorTable.length) {
            throw new IllegalArgumentException(String.format("Invalid known color specified: {%02x} color", index));
        }
        // Each byte is masked after an arithmetic shift because negative entries would otherwise
        // sign-extend; for -16777216 alpha becomes 255 and red, green, blue become 0.
        int colorValue = KnownColorTable[index];
        int a = (colorValue >> 24) & 0xFF;
        int r = (colorValue >> 16) & 0xFF;
        int g = (colorValue >>  8) & 0xFF;
        int b = (colorValue      ) & 0xFF;
        return new CalriNorColor(a, r, g, b);
    }

    /**
     * Retrieves the specified known color by name.
     *
     * @param name the name of the color for which to retrieve (not case sensitive).
     */
    public static CalriNorColor fromKnownName(String name) {
        // Only the first case-insensitive match is used; a null name matches nothing and ends in
        // the exception below.
        CalriNorKnownColor color = null;
        for(CalriNorKnownColor c : CalriNorKnownColor.values()) {
            if(c.name().equalsIgnoreCase(name)) {
                color = c;
                break;
            }
        }
        if(null == color) {
            throw new IllegalArgumentException("The specified name is not a known color name: " + name);
        }
        return fromKnownColor(color);
    }

    /**
     * Parses the given HTML-style color string in the form #AARRGGBB or #RRGGBB and converts it
     * into the corresponding CalriNorColor.
     *
     * @param value the HTML-style color string to parse.
     */
    public static CalriNorColor parseColor(String value) {
        // Alpha defaults to fully opaque so the six-digit form gives the same color as "#FF" plus
        // those digits.
        int a = 255, r, g, b;

        //  Verify the # sign.
        if('#' != value.charAt(0)) {
            throw new IllegalArgumentException("value must be of the form #RRGGBB or #AARRGGBB");
        }

        //  Determine if it is RGB or ARGB.
        if(7 == value.length()) {
            r = Integer.parseInt(value.substring(1, 3), 16);
            g = Integer.parseInt(value.substring(3, 5), 16);
            b = Integer.parseInt(value.substring(5, 7), 16);
        }
        else if(9 == value.length()) {
            a = Integer.parseInt(value.substring(1, 3), 16);
            r = Integer.parseInt(value.substring(3, 5), 16);
            g = Integer.parseInt(value.substring(5, 7), 16);
            b = Integer.parseInt(value.substring(7, 9), 16);
        }
        else {
            throw new IllegalArgumentException("value must be of the form #RRGGBB or #AARRGGBB");
        }

        //  Create and return the color.
        return new CalriNorColor(a, r, g, b);
    }

    /**
     * Ensures that the given color component is within an acceptable range.
     *
     * @param component the color component.
     * @param name the name of the color component (used for exception's message).
     */
    private int checkComponent(int component, String name) {
        // The 0 to 255 bound is what keeps each component within one byte when packed by toArgb
        // and toAbgr.
        if(component < 0 || component > 255) {
            throw new IllegalArgumentException(name + " must be between 0 and 255 inclusive");
        }
        return component;
    }
}
