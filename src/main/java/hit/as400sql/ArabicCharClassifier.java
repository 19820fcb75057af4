package hit.as400sql;

/**
 * Static helpers that classify the characters of a phrase for Arabic/Latin direction and letter
 * joining. Indexes are not range-checked, so i must lie within 0..p.length()-1.
 */
public class ArabicCharClassifier {

	/**
	 * public method isPureEnglishLetter returns boolean
	 * if character assume as one of the Latins letters
	 * characters.
	 * 
	 * @param ch character assumed.
	 * @return TRUE if character is in Latin chars.
	 */
	public static boolean isPureEnglishLetter(char ch){
		boolean r = false;
		// The test accepts ASCII 0..127 except digits, space and the 's' group. ASCII letters
		// pass, and so do control characters below 32.
		if (ch>=0 && ch<=127 && !Character.isDigit(ch) && ch!=32 && !InGroup(ch,'s'))
			r = true;
		return r;
	}
	/**
	 * public method isArabicLetter returns boolean
	 * if character assume as one of the Arabic
	 * characters.
	 * 
	 * @param ch character assumed.
	 * @return TRUE if character is in Arabic chars.
	 */
	public static boolean isArabicLetter(char ch){
		// 1536..1791 is U+0600..U+06FF, the whole Arabic block. Arabic-Indic digits and Arabic
		// punctuation therefore count as Arabic letters here.
		if (ch>=1536 && ch<=1791)
				return true;
		return false;
	}
	
	/**
	 * public method InWhichPos returns integer
	 * for the shaping position of the character at index i.
	 * 
	 * @param p phrase containing the character.
	 * @param i index of the character to get position for.
	 * @return -1 isolated, 0 initial, 2 medial, 3 final.
	 */
	public static int InWhichPos(String  p, int i){
		// The default 0 (initial) is what i==0 keeps unless the next char breaks joining. The
		// value 1 is never returned.
		int  r=0;
		if (i==0){
			// At i==0, p needs at least two chars; a one-char phrase throws
			// StringIndexOutOfBoundsException here.
			if (p.charAt(i+1)==' ' || InGroup(p.charAt(i+1), 'b') == true ||	!isArabicLetter(p.charAt(i+1)) )
			    r = -1;
		}
		// For the last char, a previous char that is not Arabic, or is a group 'c' or HAMZA letter,
		// makes it isolated; an Arabic letter that joins gives final (3).
		if (i==(p.length()-1)){
			if (p.charAt(i-1)==' ' || InGroup(p.charAt(i-1), 'c') == true || InGroup(p.charAt(i-1), 'b') == true || !isArabicLetter(p.charAt(i-1)))
			    r = -1;
			else
				r = 3;
		}
		// Example: ALEF BEH TEH with i=1 gives 0, because ALEF is in group 'c' and TEH is not
		// hamza. BEH YEH TEH with i=1 gives 2 (medial).
		if (i>0 && i<p.length()-1){
			
			if (isArabicLetter(p.charAt(i-1))){
				if (isArabicLetter(p.charAt(i+1))){
					// Group 'c' letters do not join the following letter, so the char after one
					// starts fresh as initial, unless the next char is HAMZA.
					if (InGroup(p.charAt(i-1),'c')){
						if (InGroup(p.charAt(i+1),'b'))
							r = -1;
						else
							r = 0;
					}
					else
						if (InGroup(p.charAt(i-1),'b'))
							if (InGroup(p.charAt(i+1),'b'))
								r = -1;
							else
								r = 0;
						else
							r = 2;
				}
				else{
					// A previous 'c' or 'b' letter cannot connect forward, so with no Arabic char
					// after, this char stands isolated.
					if (InGroup(p.charAt(i-1),'c') || InGroup(p.charAt(i-1),'b'))
						r = -1;
					else
						r = 3;
				}
			}
			else{
				// After a non-Arabic char, the only joined form possible is initial, and only when
				// the next char is Arabic and not HAMZA.
				if (isArabicLetter(p.charAt(i+1))){
					if (InGroup(p.charAt(i+1), 'b') == true)
					    r = -1;
					else
						r = 0;
				}
				else
					r = -1;
			}
		}
		return r;
	}
	/**
	 * public method InGroup return Boolean
	 * if character belongs to the given group.
	 * 
	 * @param ch character to specify.
	 * @param group group letter (A, B, C, D, S or T, either case).
	 * @return TRUE if ch is in the group,
	 * else FALSE.
	 */
	public static boolean InGroup(char ch, char group){
	    // Every inner switch returns, so no outer case falls into the next group; any new case
	    // must return as well. An unknown group letter gives false.
	    switch  (group)  {
	        case  'S': case  's':     // Symbols
	            switch  (ch)  {
	                case '!': case '"': case '#': case '$': case '%':
	                case '&': case '\'': case '(': case ')': case '*':
	    			case '+': case ',': case '-': case '.': case '/':
	    			case ':': case ';': case '<': case '=': case '>':
	    			case '?': case '@': case '[': case '\\': case ']':
	    			case '^': case '_': case '`':
	    			// DEL is included here, but digits and space are not, so callers test those
	    			// separately.
	    			case '{': case '|': case '}': case '~': case '\u007f':
	    				return true;		    	
	                default:
	                	return false;
	            }
	        case  'A': case  'a':       // Allways in Initial/Medial State Letter
	            switch  (ch)  {
	                case '\u0628':  // ARABIC LETTER BEH
	                case '\u062A':  // ARABIC LETTER TEH                 
	                case '\u062B':  // ARABIC LETTER THEH                 
	                case '\u062C':  // ARABIC LETTER JEEM                 
	                case '\u062D':  // ARABIC LETTER HAH
	                case '\u062E':  // ARABIC LETTER KHAH
	                case '\u0633':  // ARABIC LETTER SEEN                 
	                case '\u0634':  // ARABIC LETTER SHEEN                   
	                case '\u0635':  // ARABIC LETTER SAD                  
	                case '\u0636':  // ARABIC LETTER DAD                   
	                case '\u0637':  //  ARABIC LETTER TAH                  
	                case '\u0638':  // ARABIC LETTER ZAH                   
	                case '\u0639':  // ARABIC LETTER AIN                    
	                case '\u063A':  // ARABIC LETTER GHAIN                  
	                case '\u0641':  // ARABIC LETTER FEH                   
	                case '\u0642':  // ARABIC LETTER QAF                  
	                case '\u0643':  // ARABIC LETTER KAF                   
	                case '\u0644':  // ARABIC LETTER LAM                    
	                case '\u0645':  // ARABIC LETTER MEEM                   
	                case '\u0646':  // ARABIC LETTER NOON                   
	                case '\u0647':  // ARABIC LETTER HEH                    
	                case '\u064A':  //  ARABIC LETTER YEH                 
	                case '\u0626':  //  ARABIC LETTER YEH WITH HAMZA ABOVE
	                    return  true;
	                default:
	                	return false;
	            }
	            
	        case  'B': case  'b':       // Allways in Isolated State Letter
	            switch  (ch)  {
	                //ARABIC LETTER HAMZAH
	                case '\u0621':    
	                    return  true;   
	                default:
	                	return false;
	            }		            
	        // Letters that do not join the letter after them; InWhichPos and isConnectable rely on
	        // this list.
	        case  'C': case  'c':         // Allways in The final state Letter
	            switch  (ch)  {
	                //ARABIC LETTER ALEF WITH MADDA ABOVE
	                case '\u0622':    
	                //ARABIC LETTER ALEF WITH HAMZAH ABOVE
	                case '\u0623':      
	                //ARABIC LETTER WAW WITH HAMZAH ABOVE    
	                case '\u0624':    
	                //ARABIC LETTER ALEF WITH HAMZAH BELOW   
	                case '\u0625':    
	                 //ARABIC LETTER ALEF                  
	                case '\u0627':
	                //ARABIC LETTER DAL
	                case '\u062F':			                
	                //  ARABIC LETTER THAL
	                case '\u0630': 			                
	                //   ARABIC LETTER REH          
	                case '\u0631':			                 
	                 //  ARABIC LETTER ZAIN                                       
	                case '\u0632': 			                
	                 //   ARABIC LETTER WAW               
	                case '\u0648':
	                    return  true;
	                default:
	                	return false;
	            }
		            
	        // Overlaps 'C' but adds TEH MARBUTA and leaves out the alef forms; only Optimization
	        // uses it.
	        case  'D': case  'd':         // Allways in The final state Without PreChar
	            switch  (ch)  {
	                //ARABIC LETTER WAW WITH HAMZAH ABOVE           
	                case '\u0624':    
	                 //  ARABIC LETTER TEH MARBUTA           
	                case '\u0629':    
		            //ARABIC LETTER DAL
		            case '\u062F':			                
		            //  ARABIC LETTER THAL
		            case '\u0630':
		            //   ARABIC LETTER REH          
		            case '\u0631':			                 
		            //  ARABIC LETTER ZAIN                                       
		            case '\u0632':
		            //   ARABIC LETTER WAW               
		            case '\u0648':
 	                    return  true;
	                default:
	                	return false;
	            }
	            
	         
	        // Character.isDigit is false for every member, so these chars are found only through
	        // this group.
	        case  'T': case  't':     // Number Group.
	            switch  (ch)  {
	                case '\u00B2':  // SUPERSCRIPT TWO
	                case '\u00d2':  // LATIN CAPITAL LETTER O WITH GRAVE
	                case '\u00d3':  // LATIN CAPITAL LETTER O WITH ACUTE       
	                case '\u00d4':  // LATIN CAPITAL LETTER O WITH CIRCUMFLEX   
	                case '\u00d5':  // LATIN CAPITAL LETTER O WITH TILDE 
	                case '\u00d9':  // LATIN CAPITAL LETTER U WITH GRAVE   
	                case '\u00da':  // LATIN CAPITAL LETTER U WITH ACUTE
	                case '\u00db':  // LATIN CAPITAL LETTER U WITH CIRCUMFLEX
	                case '\u00dc':  // LATIN CAPITAL LETTER U WITH DIAERESIS   
	                case '\u00FF':  // LATIN SMALL LETTER Y WITH DIAERESIS                                                         
	                	return true;
	                default:
	                	return false;
	            }
	        default:
	        	return false;
	    }  
	}
	/**
	 * public method isFirstLetterPrevArabic returns Boolean
	 * for previous of specific character
	 * determine if pervious character is 
	 * Arabic letter.
	 * 
	 * @param p phrase contain chararcter
	 * @param i position of the character in the string
	 * @return true if previous char is Arabic
	 * else FALSE.
	 */
	public static boolean isFirstLetterPrevArabic(String  p, int i){
		boolean r = false;
		int  j = i-1;
		// Scans left from i-1 and skips non-letters such as digits, spaces, symbols and
		// Arabic-Indic digits. It also skips letters that are neither Arabic nor ASCII. i==0 or no
		// deciding letter gives false.
		while (j >= 0){
			if (Character.isLetter(p.charAt(j))){
				if((!InGroup(p.charAt(j),'S'))) {
					if (isArabicLetter(p.charAt(j))) 
						return true;
					else
						if (isPureEnglishLetter(p.charAt(j))){
							return false;
						}
				}
			}
			j--;
		}
		return r;
	}
	
	/**
	 * public method isFirstLetterPrevEnglish returns Boolean
	 * for previous of specific character
	 * determine if pervious character is 
	 * English letter.
	 * 
	 * @param p phrase contain chararcter
	 * @param i position of the character in the string
	 * @return true if previous char is English letter
	 * else FALSE.
	 */
	public static boolean isFirstLetterPrevEnglish(String  p, int i){
		boolean r = false;
		int  j = i-1;
		while (j >= 0){
			// Same scan as isFirstLetterPrevArabic, stopping at the nearest Arabic or ASCII
			// letter.
			if (Character.isLetter(p.charAt(j))){
				if (isPureEnglishLetter(p.charAt(j))){
					return true;
				}
				else
					if (isArabicLetter(p.charAt(j))) 
						return false;
			}
			j--;
		}
		return r;
	}
	
	/**
	 * public method isFirstLetterNextArabic returns Boolean
	 * for next of specific character
	 * determine if succeeding character is 
	 * Arabic letter.
	 * 
	 * @param p phrase contain chararcter
	 * @param i position of the character in the string
	 * @return true if next char is Arabic
	 * else FALSE.
	 */	
	public static boolean isFirstLetterNextArabic(String  p, int i){
		boolean r = false;
		int  j = i+1;
		// Scans right from i+1; at the last index the loop does not run and the result is false.
		while (j < p.length()){
			if (Character.isLetter(p.charAt(j))){
				if((!InGroup(p.charAt(j),'S'))) {
					if (isArabicLetter(p.charAt(j))) 
						return true;
					else
						if (isPureEnglishLetter(p.charAt(j))) 
							return false;
				}
			}
			j++;
		}
		return r;
	}
	
	/**
	 * public method isFirstLetterNextEnglish returns Boolean
	 * for next of specific character
	 * determine if succeeding character is 
	 * English letter.
	 * 
	 * @param p phrase contain chararcter
	 * @param i position of the character in the string
	 * @return true if next char is English letter
	 * else FALSE.
	 */	
	public static boolean isFirstLetterNextEnglish(String  p, int i){
		boolean r = false;
		int  j = i+1;
		// Stops at the first letter of any kind. A letter that is neither ASCII nor Arabic gives
		// false here, while the other three scanners skip it.
		while (j < p.length()){
			if (Character.isLetter(p.charAt(j))){
				if (isPureEnglishLetter(p.charAt(j))){
					r = true;
				}
				else
					r = false;
				break;
			}
			j++;
		}
		return r;
	}
	
	/**
	 * public method isArabicDigitLayout returns boolean
	 * if the character at i lies in an Arabic context,
	 * judged by the nearest letters before and after it.
	 * 
	 * @param p phrase contain chararcter
	 * @param i position of the character in the string
	 * @return true if the nearest previous letter is Arabic, or there is
	 * no previous English letter and the next letter is Arabic.
	 */	
	public static boolean isArabicDigitLayout(String  p, int i){
		boolean r = false;
		// The previous letter decides first; the next letter counts only when no Arabic or ASCII
		// letter precedes. Example: "ab 12 " then BEH gives false at '1'; "12 " then BEH gives
		// true.
		if (isFirstLetterPrevArabic(p,i))
			r = true;
		else
			if (isFirstLetterPrevEnglish(p,i))
				r = false;
			else
				if (isFirstLetterNextArabic(p,i))
					r = true;
				else 
					r = false;
	    return r;
	}
	
	/**
	 * public method isPossible2FlipAsArabic returns boolean
	 * character reconize if possible to reverse.
	 * 
	 * @param p phrase contain chararcter
	 * @param i position of the character in the string
	 * @return true if the character belongs to a part
	 * to reverse as Arabic string.
	 */	
	public static boolean isPossible2FlipAsArabic(String  p, int i){
		boolean r = false;
		// At i==0 only an Arabic letter qualifies. A symbol qualifies only with Arabic letters on
		// both sides; any other char stays false.
		if (i==0)
			if (isArabicLetter(p.charAt(i)))
				r = true;
			else
				r = false;
		else
			if (isArabicLetter(p.charAt(i)))
				r = true;
			else
				if (InGroup(p.charAt(i),'T')){
					// A number-group char joins the run only after an Arabic letter. ASCII digits
					// match no branch here and are never flipped.
					if (isFirstLetterPrevArabic(p,i))
						r = true;
					else
						r = false;
				}
				else
					if (p.charAt(i) == ' ')
						if (isFirstLetterPrevArabic(p,i))
							if (!isFirstLetterNextEnglish(p,i)){
								// The substring starts with the space itself, so a non-empty trim
								// means non-blank text follows. Trailing spaces are left
								// unflipped.
								if (p.substring(i,p.length()).trim().length() > 0)
									r = true;
								else
									r = false;
							}
							else
								r= false;
						else
							r = false;
					else
						if (InGroup(p.charAt(i),'S'))
							if (isFirstLetterPrevArabic(p,i) && isFirstLetterNextArabic(p,i))
								r = true;
							else
								r = false;
		return r;
	}
	/**
	 * public method isPossible2FlipAsArabicFrom returns boolean
	 * character reconize if possible to reverse,
	 * treating digits instead of the number group.
	 * 
	 * @param p phrase contain chararcter
	 * @param i position of the character in the string
	 * @return true if the character belongs to a part
	 * to reverse as Arabic string.
	 */	
	public static boolean isPossible2FlipAsArabicFrom(String p, int i){
		boolean r = false;
		if (i==0)
			if (isArabicLetter(p.charAt(i)))
				r = true;
			else
				r = false;
		else
			if (isArabicLetter(p.charAt(i)))
				r = true;
			else
				if (Character.isDigit(p.charAt(i))){
					// Unlike isPossible2FlipAsArabic, any Character.isDigit char, ASCII included,
					// joins after an Arabic letter, and the 'T' group is not consulted.
					if (isFirstLetterPrevArabic(p,i))
						r = true;
					else
						r = false;
				}
				else
					if (p.charAt(i) == ' ')
						// A space also joins after an Arabic-Indic digit, which is in the Arabic block.
						if (isFirstLetterPrevArabic(p,i) || isArabicLetter(p.charAt(i-1)))
							if (!isFirstLetterNextEnglish(p,i)){
								if (p.substring(i,p.length()).trim().length() > 0)
									r = true;
								else
									r = false;
							}
							else
								r= false;
						else
							r = false;
					else
						if (InGroup(p.charAt(i),'S'))
							if (isFirstLetterPrevArabic(p,i) && isFirstLetterNextArabic(p,i))
								r = true;
							else
								r = false;
		return r;
	}

	// true if the character at i belongs to a part to reverse as English string
	public static boolean isPossible2FlipAsEnglish(String  p, int i){
		boolean r = false;
		// A symbol depends only on the previous letter. A space needs an English letter before and
		// after it, so spaces between an English part and Arabic text stay outside the part.
		if (i==0)
			if (isPureEnglishLetter(p.charAt(i)))
				r = true;
			else
				r = false;
		else
			if (isPureEnglishLetter(p.charAt(i)))
				r = true;
			else
				if (Character.isDigit(p.charAt(i))){
					if (isFirstLetterPrevEnglish(p,i))
						r = true;
					else
						r = false;
				}
				else
					if (p.charAt(i) == ' ')
						if (isFirstLetterPrevEnglish(p,i) && isFirstLetterNextEnglish(p,i))
							r = true;
						else
							r = false;
					else
						if (InGroup(p.charAt(i),'S'))
							if (isFirstLetterPrevEnglish(p,i))
								r = true;
							else
								r = false;
		return r;
	}
	
	/**
	 * public method NeedCompress returns boolean
	 * for character within Alef Hamza or Madah or Hamza
	*/
	public static boolean NeedCompress(String p, int i){
		boolean r = false;
		// At the last index the result is false, which keeps charAt(i+1) in range. Only the next
		// char is tested; the char at i itself is not.
		if (i < p.length()-1)
			if (p.charAt(i+1) == '\u0627' || p.charAt(i+1) == '\u0622' || p.charAt(i+1) == '\u0623' || p.charAt(i+1) == '\u0625') {
				r = true;
			}		
		return r;
	}
	
	/**
	 * public method SubLamAlef returns char
	 * for character within Alef Hamza or Madah or Hamza
	*/
	 public static char SubLamAlef(String p, int i)
	    {
	        // A space is returned when the char at i+1 is none of the four alef forms.
	        char ch = 32;
	        // Requires i+1 < p.length(), as NeedCompress checks.
	        if (i == 0)
	        {
	            if (p.charAt(i + 1) == '\u0627')
	                ch = '\u00bd';
	            if (p.charAt(i + 1) == '\u0622')
	                ch = '\u00a5';
	            if (p.charAt(i + 1) == '\u0623')
	                ch = '\u00a9';
	            if (p.charAt(i + 1) == '\u0625')
	                ch = '\u00bd';
	        }
	        else
	            if (isConnectable(p, i))
	            {
	                // The connected form is chosen when the char before i is in group 'a';
	                // otherwise the codes match the i==0 case. ALEF and ALEF WITH HAMZA BELOW
	                // share a code in both forms.
	                if (p.charAt(i + 1) == '\u0627')
	                    ch = '\u00be';
	                if (p.charAt(i + 1) == '\u0622')
	                    ch = '\u00b7';
	                if (p.charAt(i + 1) == '\u0623')
	                    ch = '\u00a7';
	                if (p.charAt(i + 1) == '\u0625')
	                    ch = '\u00be';
	            }
	            else
	            {
	                if (p.charAt(i + 1) == '\u0627')
	                    ch = '\u00bd';
	                if (p.charAt(i + 1) == '\u0622')
	                    ch = '\u00a5';
	                if (p.charAt(i + 1) == '\u0623')
	                    ch = '\u00a9';
	                if (p.charAt(i + 1) == '\u0625')
	                    ch = '\u00bd';
	            }
	        return ch;
	    }
	
	
 	// true if the character before i connects to the following letter
 	public static boolean isConnectable(String p, int i){
		boolean r = false;
		// With a one-char p and i==0 this reads charAt(-1) and throws. In a longer p, i==0 matches
		// neither branch and gives false.
		if (i ==  p.length() - 1)
		{
			if (p.charAt(i - 1) == ' ')
				r = false;
			else
				if (InGroup(p.charAt(i - 1), 'a'))
					r = true;
				else
					r = false;
		}
		if (i > 0 && i < (p.length() - 1))
			if (InGroup(p.charAt(i - 1), 'a'))
				r = true;
			else
				r = false;
		return r;
	}


	// drops a space after a final-state letter when r is longer than p
	public static String Optimization(String p, String  r)
	{
		String str = r;
		int i = 0, j = 0;
		// When r is not longer than p, r is returned untouched and untrimmed.
		if (p.length() < r.length()){
			r = r.trim();
			char dst[] = new char[r.length()];
			while (i < r.length())
			{
			    // The last-index guard keeps charAt(i+1) in range. Only one space after a group
			    // 'd' letter is dropped; for example, DAL, space, BEH copies DAL and then BEH.
			    if (InGroup(r.charAt(i), 'd') && i != r.length() - 1){

			        dst[j] = r.charAt(i);
			        if (r.charAt(i + 1) == 32)
			            i++;
			    }
			    else{
			    	dst[j] = r.charAt(i);
				}
			    i++;
			    j++;
			}
			str = new String(dst, 0, j);
		}
		return str;
	}
}
