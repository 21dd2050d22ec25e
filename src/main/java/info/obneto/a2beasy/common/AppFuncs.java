package info.obneto.a2beasy.common;

public final class AppFuncs {
    private AppFuncs() {
    }


    /**
     * Convert a line of Tfl JSON data to it component columns
     *
     * @param line the line to be converted
     * @return array of columns
     */
    public static String[] LineToColumns(String line) {
        /*Lines will have [ & ] at each end, which upsets our regex */
        String tempLine = line;

        // Only one bracket is stripped from each end, and only if it is there.
        if (tempLine.startsWith("[")) {
            tempLine = tempLine.substring(1);
        }

        if (tempLine.endsWith("]")) {
            tempLine = tempLine.substring(0, tempLine.length() - 1);
        }

        // Splits only on commas outside quotes. An empty line yields a single empty field.
        String[] fields = tempLine.split(AppConsts.regex_TflJsonNoFieldsnamesParser);

        //Remove quotes
        for (int i = 0; i < fields.length; i++) {
            // The quotes must go after splitting, because the split relies on them to protect
            // inner commas.
            while (fields[i].contains("\"")) {
                fields[i] = fields[i].replace("\"", "");
            }
        }

        return fields;
    }
}
