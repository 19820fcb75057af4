package hit.as400sql;

public class ArabicDataConverter {

    /**
     * convert the given string to show good arabic data in OutputStream ex:
     * text
     *
     * @param text the string that represents the data ex: text
     * @return the visual string of this string on the PC ex: (as seen on the
     * pc)
     */
    public static String DataSource2Driver(String text) {
        String visual;
        // Code page conversion must happen before reordering, because the direction checks and
        // flips work on the PC-side string.
        text = CodePageConverter.ConvertStringAS2PC(text);
        // flip driver
        if (ArabicCharClassifier.isFirstLetterNextArabic(text, -1)) {
            visual = BidiStringFlipper.FlipEnglishPart(text);
            visual = BidiStringFlipper.FlipAllString(visual);
            visual = BidiStringFlipper.FlipDigitPart(visual);
        } else {
            visual = BidiStringFlipper.FlipArabicPartFrom(text);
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
     * @param text the string to be converted ex:String
     * @return the string to be correctly visualized in the as400 database
     * ex(String)
     */
    public static String Driver2DataSource(String text) {
        // The trimmed original is kept so Optimization can compare it with the converted result.
        String original=text.trim();
        text = original;
        if (ArabicCharClassifier.isFirstLetterNextArabic(text, -1)) {
            text = BidiStringFlipper.FlipDigitPart(text);
            text = CodePageConverter.ConvertDigitPC2AS(text);
            text = BidiStringFlipper.FlipEnglishPart(text);
            text = CodePageConverter.ConvertStringPC2AS(text);
            // Every step works on the previous step's output, so reordering these calls changes
            // the result.
            text = ArabicCharClassifier.Optimization(original, text);
            text = BidiStringFlipper.FlipAllString(text);
        } else {
            text = CodePageConverter.ConvertDigitPC2AS(text);
            text = BidiStringFlipper.FlipArabicPart(text);
            text = BidiStringFlipper.FlipAllString(text);
            text = BidiStringFlipper.FlipDigitPartInGroupDigit(text);
            text = CodePageConverter.ConvertStringPC2AS(text);
            text = ArabicCharClassifier.Optimization(original, text);
            text = BidiStringFlipper.FlipAllString(text);
        }
        
        return text.trim();
    }


    
   public static String nativeToString(byte[] bytes) {
      return DataSource2Driver(CodePageConverter.byteArrayToString(bytes));
    }
    
    /**
     * Inverse of nativeToString: the string is reordered and converted before becoming bytes.
     */
    public static byte[] unicodeToNative( String text) {
    return  CodePageConverter.stringToByteArray(Driver2DataSource(text));
    }
    
    
    
}
