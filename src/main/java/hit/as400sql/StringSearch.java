/*
 * Finds substrings in SQL-like text, optionally skipping matches that lie inside single- or
 * double-quoted sections. It also doubles single quotes so text can be embedded in a literal. The
 * quote-aware search relies on isInsideQuote, which rescans the text from its start for each
 * candidate match.
 */
package hit.as400sql;

public class StringSearch {

     private String text;

     // Tells whether the position index lies inside a single- or double-quoted section
     public static boolean isInsideQuote(String text, int index) {
    	  // Only the quote kind that opened a section closes it; the other kind inside it is
    	  // ignored. A doubled quote closes and reopens the section, so in 'it''s' the s counts as
    	  // inside. Only characters before index are read, and an index past the end is capped at
    	  // the length.
    	  final int TYPE_NONE = 0, TYPE_SINGLE=1, TYPE_DOUBLE=2;
    	  int quoteType = TYPE_NONE;
    	  int min = Math.min(text.length(), index);
          for(int i = 0; i < min; i++)
          {
            char c = text.charAt(i);
            if(c == '\'') {
	              if(quoteType == TYPE_SINGLE) {
		                quoteType = TYPE_NONE;
	              } else if(quoteType == TYPE_NONE) {
		                quoteType = TYPE_SINGLE;
	              }
            }
            else if(c == '"') {
	              if(quoteType == TYPE_DOUBLE) {
		                quoteType = TYPE_NONE;
	              } else if(quoteType == TYPE_NONE) {
		                quoteType = TYPE_DOUBLE;
	              }
            }
          }
    	  
          return (quoteType != TYPE_NONE);
     }

     
     
     public static int indexOf(String text, String s) {
    	 return indexOf(text, s, 0, false);
     }

     public static int indexOf(String text, String s, int startIndex) {
    	 return indexOf(text, s, startIndex, false);
     }
     
     public static int indexOf(String text, String s, int startIndex, boolean outsideQuotes) {
         int pos = -1;
         final int limit = text.length();
         if(!outsideQuotes) {
        	 pos = text.indexOf(s, startIndex);
        	 // An empty s searched from at or past the end yields the text length, which this
        	 // check turns into -1.
        	 return pos<limit?pos:-1;
         }
         
         for(int i = startIndex; i < limit; i++) {
        	 int index = text.indexOf(s, i);
        	 if(index == -1 || index >= limit) {
        		 break;
        	 }
        	 // Resumes from the match; the loop increment then starts the next search one
        	 // character later.
        	 i = index;
        	 if(!isInsideQuote(text, index)) {
        		 return index;
        	 }
        	 
         }

         return -1;
     }
     
    public static int indexOf(String text, String s, int startIndex, boolean outsideQuotes, boolean ignoreCase) {
      	if(ignoreCase) {
      		// Matching runs on lower-cased copies, so the index returned is a position in the
      		// lower-cased text.
      		String lowerText = text.toLowerCase();
      		String lowerS = s.toLowerCase();
      		return indexOf(lowerText, lowerS, startIndex, outsideQuotes);
      	} else {
      		return indexOf(text, s, startIndex, outsideQuotes);
      	}
    }
     
     public static String escapeQuotes(String text) {
         final String SINGLE_QUOTES = "'";
         int start = 0;
         for(;;) {
             // find the next occurrence of '
             int index = indexOf ( text, SINGLE_QUOTES, start, false);
             if(index == -1) {
               break;        // no other occurrence
             }
             else {
               String part1 = "";
               if(index > 0) {
                   part1 = text.substring(0, index) + "''";
               } else {
                   part1 = "''";
               }
               String part2 = "";
               // A quote as the last character has no tail, so the text then ends with the doubled
               // pair.
               if(index < text.length()-1) {
                 part2 = text.substring(index+1);
                 text = part1 + part2;

               } else {
                  text = part1;
               }

               // Skips past both quotes just written. Example: "it's" gives index 2 and text
               // "it''s", start becomes 4, and the next search finds no quote.
               start = index + 2;
             }
         }
         return text;
     }
     
     public String toString() {
    	 return String.valueOf(text);
     }

}
