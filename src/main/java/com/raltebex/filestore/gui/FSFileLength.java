package com.raltebex.filestore.gui;

/**
 * Class used by the table model class to render the Length column in
 * the table. Aligns the numerical values to the right by passing an
 * object to the renderer.
 *
 * @see FSDirTableModel
 */
 
public class FSFileLength
{
  /**
   * Bytes, held in a separate type so the Size column has its own class and renderer.
   */
  private long length;
  
  /**
   * The only constructor requires a long value.
   *
   * @param length File length in bytes.
   */
  
  FSFileLength(long length)
  {
    this.length = length;
  }
  
  /**
   * Gets the length in bytes.
   *
   * @return File length.
   */
  
  public long getLength() { return length; }
}
