/*
 * Callback receiving the id of a clicked entity, whatever its type.
 */
package info.obneto.a2beasy.ui;

public interface OnEntityClickListener {
    void onClick(Object entityId);
}
