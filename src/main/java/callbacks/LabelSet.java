/*
 * Read-only accessors for a name, short name, description and tooltip.
 */
package callbacks;

public interface LabelSet {
   String getName();

   String getShortName();

   String getDescription();

   String getTooltip();
}
