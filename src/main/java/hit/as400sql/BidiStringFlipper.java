package hit.as400sql;

import java.util.Stack;

/**
 * Static helpers that reverse runs inside a string for right-to-left layout. Each result has the
 * same length as its input.
 */
public final class BidiStringFlipper {
	
	/**
	  * public Function FlipAllString return String.
	  * 
	  * @param p string to reverse
	  * @return Flipped string.
	  */

	public static String FlipAllString(String  p){
		  
		  String  s = new String();
		  char[] c = new char[p.length()];
		  for (int i=0; i< p.length();i++)
		  {
		     // "abc" becomes "cba"; an empty string gives an empty string.
		     c[p.length()-1-i] = p.charAt(i);
		  }
		  s = new String(c);
	      return s;
	}
	
	/**
	  * public Function FlipDigitPart return String.
	  * Reverses each run of digits in place.
	  * 
	  * @param p, Arabic string.
	  * @return Flipped string.
	*/

	public static String FlipDigitPart(String  p){
		String  s = new String();
		  Stack regularStack = new Stack();
		  int i;
		  char[] c = new char[p.length()];
		  for (i=0; i< p.length();i++)
		  {

		    // Digit runs are reversed where they stand: "ab123c45" becomes "ab321c54". A run fills
		    // positions i-stackSize..i-1, and popping writes it backwards.
		    if (Character.isDigit(p.charAt(i)))
		      regularStack.push(new Character(p.charAt(i)));
		    else
		      if (regularStack.size() != 0)
		      {
		        int stackSize = regularStack.size();
		        for ( int j=0; j <stackSize; j++)
		        {
		            c[i-stackSize+j] =
		              ((Character)regularStack.pop()).charValue();
		        }
		        c[i] = p.charAt(i);
		      }
		      else
		        c[i] = p.charAt(i);
		  }
		  // After the loop i == p.length(), so a run that ends the string is written here.
		  if (regularStack.size() != 0)
		  {
		    int stackSize = regularStack.size();
		    for ( int j=0; j <stackSize; j++)
		    {
		        c[i-stackSize+j] =
		          ((Character)regularStack.pop()).charValue();
		    }
		  }
		  s = new String(c);
		  return s;
	}
	
	/**
	  * public Function FlipArabicPart return String.	 
	  * Reverses each part that can be flipped as Arabic,
	  * keeping the digits inside it in their order.
	  * 
	  * @param p, Arabic string.
	  * @return Flipped Arabic string.
	*/

	public static String FlipArabicPart(String  p){
    
		String  s = new String();
		Stack regularStack = new Stack();
		int i;
		char[] c = new char[p.length()];
		for (i=0; i< p.length();i++)
		{
		    if (ArabicCharClassifier.isPossible2FlipAsArabic(p,i)){
		      regularStack.push(new Character(p.charAt(i)));
		    }
		    else
		      if (regularStack.size() != 0)
		      {
		        // Digit runs are reversed inside the stack first, so the full reversal by popping
		        // restores their order. Letters X Y followed by Arabic-Indic digits 1 2 come out
		        // as 1 2 Y X.
		        regularStack = FlipDigitPart(regularStack);
		        int stackSize = regularStack.size();
		        for ( int j=0; j < stackSize; j++)
		        {
		            c[i-stackSize+j] =
		              (Character)regularStack.pop();
		        }
		        c[i] = p.charAt(i);
		      }
		      else
		        c[i] = p.charAt(i);
		}
		if (regularStack.size() != 0)
		{
		    regularStack = FlipDigitPart(regularStack);
		    int stackSize = regularStack.size();
		    for ( int j=0; j < stackSize; j++)
		    {
		        c[i-stackSize+j] =
		          ((Character) regularStack.pop());
		    }
		}
		s = new String(c);
		return s;  
	}
	
	/**
	  * public Function FlipArabicPartFrom return String.	 
	  * Reverses each part that can be flipped as Arabic,
	  * treating digits instead of the number group,
	  * keeping the digits inside it in their order.
	  * 
	  * @param p, Arabic string.
	  * @return Flipped Arabic string.
	*/

	static public String FlipArabicPartFrom(String p)
	{
		Stack stack = new Stack();
		int i;

		//char array to hold the return string
		char[] b = new char[p.length()];
		String  s = ""; 
		for (i = 0; i <= p.length() - 1; i++)
		{
			if (ArabicCharClassifier.isPossible2FlipAsArabicFrom(p,i)){
				stack.push(new Character(p.charAt(i)));
			}
			else if (stack.size() != 0)
			{
				// ASCII digits after an Arabic letter are pushed in this variant, and they too
				// keep their order after the flip.
				stack = FlipDigitPart(stack);
				int stackSize = stack.size();
				for (int j = 0; j < stackSize; j++)
				{
					b[i - stackSize + j] = (Character) stack.pop();
				}
				b[i] = p.charAt(i);
			}
			else
				b[i] = p.charAt(i);
		}
		if (stack.size() != 0)
		{
			stack = FlipDigitPart(stack);
			int stackSize = stack.size();
			for (int j = 0; j < stackSize; j++)
			{
				b[i - stackSize + j] = (Character) stack.pop();
			}
		}
		s = new String(b);	
		return s;
	}   	
 
	// reverses each run of digits inside the stack in place
	public static Stack FlipDigitPart(Stack S){
		  Stack regularStack = new Stack();
		  int i;
		  for (i=0; i< S.size();i++)
		  {

		    if (Character.isDigit(((Character)S.elementAt(i)).charValue()))
		    {
		    	regularStack.push(S.elementAt(i));
		    }
		    else
		      if (regularStack.size() != 0)
		      {
		        int stackSize = regularStack.size();
		        for ( int j=0; j <stackSize; j++)
		        {
		        	S.setElementAt(regularStack.pop(), i - stackSize +j);
		        }
		    }
		  }
		  // A digit run that reaches the top of the stack ends at index S.size()-1 and is written
		  // back here.
		  if (regularStack.size() != 0)
		  {
			  int stackSize = regularStack.size();
			  for (int j = 0; j < stackSize; j++)
			  {
				S.setElementAt(regularStack.pop(), i - stackSize +j);
			  }
		  }
		  return S;
	}

	// reverses each run of number-group characters in place
	public static String FlipDigitPartInGroupDigit(String  p){
		String  s = new String();
		  Stack regularStack = new Stack();
		  int i;
		  char[] c = new char[p.length()];
		  for (i=0; i< p.length();i++)
		  {

		    // Same as FlipDigitPart, but runs are made of 't' group chars rather than
		    // Character.isDigit chars.
		    if (ArabicCharClassifier.InGroup(p.charAt(i), 't')){
		      regularStack.push(new Character(p.charAt(i)));
		    }
		    else
		      if (regularStack.size() != 0)
		      {
		        int stackSize = regularStack.size();
		        for ( int j=0; j <stackSize; j++)
		        {
		            c[i-stackSize+j] =
		              ((Character)regularStack.pop()).charValue();
		        }
		        c[i] = p.charAt(i);
		      }
		      else
		        c[i] = p.charAt(i);
		  }
		  if (regularStack.size() != 0)
		  {
		    int stackSize = regularStack.size();
		    for ( int j=0; j <stackSize; j++)
		    {
		        c[i-stackSize+j] =
		          ((Character)regularStack.pop()).charValue();
		    }
		  }
		  s = new String(c);
		  return s;
	}
	
	  
	// reverses each part that can be flipped as English
	public static String FlipEnglishPart(String  p){
		String  s = new String();
		  Stack regularStack = new Stack();
		  int i;
		  char[] c = new char[p.length()];
		  for (i=0; i< p.length();i++)
		  {


		    if (ArabicCharClassifier.isPossible2FlipAsEnglish(p,i))
		      regularStack.push(new Character(p.charAt(i)));
		    else
		      if (regularStack.size() != 0)
		      {
		        int stackSize = regularStack.size();
		        // The return value is ignored because the stack is changed in place. For example,
		        // "ab12" becomes "12ba", with the digits kept in order.
		        FlipDigitPart(regularStack);
		        for ( int j=0; j <stackSize; j++)
		        {
		            c[i-stackSize+j] =
		              ((Character)regularStack.pop()).charValue();
		        }
		        c[i] = p.charAt(i);
		      }
		      else
		        c[i] = p.charAt(i);
		  }
		  if (regularStack.size() != 0)
		  {
		    int stackSize = regularStack.size();
		    FlipDigitPart(regularStack);
		    for ( int j=0; j <stackSize; j++)
		    {
		        c[i-stackSize+j] =
		          ((Character)regularStack.pop()).charValue();
		    }
		  }
		  s = new String(c);
		  return s;
	}
}
