/*
 * Text field for an int shown with the locale's grouping separators. The text is re-parsed and
 * reformatted on Enter or loss of focus, so it always shows the normalised number.
 */
package com.raltebex.filestore.generic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JTextField;

public class GenericIntegerField extends JTextField{
   
   private final NumberFormat formatter = NumberFormat.getIntegerInstance();

   /**
    * Constructs a new <code>GenericIntegerField</code> that shows
    * integers with grouping separators.
    *
    * @param value  the initial <code>int</code> value
    * @param columns  the number of columns to use to display
    *                 the value
    */
   public GenericIntegerField(int value, int columns) {
      super(columns);
      setHorizontalAlignment(JTextField.LEFT);
      setValue(value);
      formatter.setMaximumFractionDigits(0);
      formatter.setGroupingUsed(true);
				
      addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            setValue(getValue());
         }
      });
					
      addFocusListener(new FocusListener(){
         public void focusGained(FocusEvent e){}
         public void focusLost(FocusEvent e){
            setValue( getValue() );
         }
      });
   }
				
   /**
    * Unparseable text yields 0. The integer instance parses only the integer part and stops at the
    * first invalid character, so "12.7" gives 12 and "45abc" gives 45. intValue wraps values
    * outside the int range, so 3,000,000,000 becomes -1,294,967,296.
    */
   public int getValue(){
      int retVal = 0;
      try{
         retVal = formatter.parse( getText() ).intValue();
      }catch(ParseException e){
         System.err.println("Could not parse integer: " + getText() );
      }
      return retVal;
   }
					
   private void setValue(int value){
      setText(formatter.format(value));
   }
}
