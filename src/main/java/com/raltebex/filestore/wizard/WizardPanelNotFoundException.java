/*
 * Unchecked exception with no members of its own and no message.
 */
package com.raltebex.filestore.wizard;

public class WizardPanelNotFoundException extends RuntimeException
{
}
