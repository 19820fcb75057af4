package hit.as400sql;

public class ArabicDataConverter {

    /**
     * convert the given string to show good arabic data in OutputStream ex:
     * agent
     *
     * @param agent the string that represents the data ex: agent
     * @return the visual string of this string on the PC ex: (as seen on the
     * pc)
     */
    public static String DataSource2Driver(String agent) {
        String visual;
        // Code page conversion must happen before reordering, because the direction checks and
        // flips work on the PC-side string.
        agent = CodePageConverter.ConvertStringAS2PC(agent);
        // flip driver
        if (ArabicCharClassifier.isFirstLetterNextArabic(agent, -1)) {
            visual = BidiStringFlipper.FlipEnglishPart(agent);
            visual = BidiStringFlipper.FlipAllString(visual);
            visual = BidiStringFlipper.FlipDigitPart(visual);
        } else {
            visual = BidiStringFlipper.FlipArabicPartFrom(agent);
        }
        // end flip driver
        for (char d = '\u0660'; d <= '\u0669'; d++)
            visual = visual.replace(d, (char) (d - '\u0660' + '0'));
        return visual;
    }

    /**
     * convert the given string in order to be presented in as400 database in
     * right form. This function is used in conjuncture with
     * DataSource2Driver().
     *
     * @param agent the string to be converted ex:String
     * @return the string to be correctly visualized in the as400 database
     * ex(String)
     */
    public static String Driver2DataSource(String agent) {
        // The trimmed original is kept so Optimization can compare it with the converted result.
        String strTransit=agent.trim();
        agent = strTransit;
        if (ArabicCharClassifier.isFirstLetterNextArabic(agent, -1)) {
            agent = BidiStringFlipper.FlipDigitPart(agent);
            agent = CodePageConverter.ConvertDigitPC2AS(agent);
            agent = BidiStringFlipper.FlipEnglishPart(agent);
            agent = CodePageConverter.ConvertStringPC2AS(agent);
            // Every step works on the previous step's output, so reordering these calls changes
            // the result.
            agent = ArabicCharClassifier.Optimization(strTransit, agent);
            agent = BidiStringFlipper.FlipAllString(agent);
        } else {
            agent = CodePageConverter.ConvertDigitPC2AS(agent);
            agent = BidiStringFlipper.FlipArabicPart(agent);
            agent = BidiStringFlipper.FlipAllString(agent);
            agent = BidiStringFlipper.FlipDigitPartInGroupDigit(agent);
            agent = CodePageConverter.ConvertStringPC2AS(agent);
            agent = ArabicCharClassifier.Optimization(strTransit, agent);
            agent = BidiStringFlipper.FlipAllString(agent);
        }
        
        return agent.trim();
    }


    
   public static String nativeToString(byte[] bytes) {
      return DataSource2Driver(CodePageConverter.byteArrayToString(bytes));
    }
    
    /**
     * Inverse of nativeToString: the string is reordered and converted before becoming bytes.
     */
    public static byte[] unicodeToNative( String localeStr) {
    return  CodePageConverter.stringToByteArray(Driver2DataSource(localeStr));
    }
    
    
    
}
