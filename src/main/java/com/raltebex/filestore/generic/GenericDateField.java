/*
 * Text field for a date in day/month/year order that rewrites its text into the dd/MM/yyyy pattern
 * whenever Enter is pressed or focus leaves. Both listeners parse the text and format the result
 * back, so whatever the user typed is replaced by its normalised form.
 */
package com.raltebex.filestore.generic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTextField;

public class GenericDateField extends JTextField{

   private final SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

   /**
    * Constructs a new <code>GenericDateField</code> that shows
    * dates in dd/MM/yyyy format.
    *
    * @param value  the initial <code>Date</code> value
    * @param columns  the number of columns to use to display
    *                 the value
    */
   public GenericDateField(Date value, int columns) {
      super(columns);
      setHorizontalAlignment(JTextField.LEFT);
      setValue(value);
			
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
    * Text that does not parse yields the current date, so leaving the field replaces bad input
    * with today. SimpleDateFormat is lenient by default, so out-of-range day or month values roll
    * over instead of failing.
    */
   public Date getValue(){
      Date retVal = new Date();
      try{
         retVal = formatter.parse( getText() );
      }catch(ParseException e){
         System.err.println("Could not parse date: " + getText() );
      }
      return retVal;
   }
   
   private void setValue(Date value){
      setText(formatter.format(value));
   }
}
