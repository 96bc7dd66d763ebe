/*
 * Deletes an item and its linked reminder through caller-supplied Actions. The reminder is
 * deactivated and its alerts are cancelled before any record is removed.
 */
package co.selnorel.voz;

final class ItemDeletion {
    static void execute(DeletionTarget target, Actions actions) {
        if (target.reminderId > 0) {
            actions.deactivate(target.reminderId);
            actions.cancelAlerts(target.reminderId);
        }

        // For kind "reminder", the owner step is skipped and the reminder row is removed below. If
        // the owner removal returns false, the method throws before that step, leaving the
        // reminder deactivated but still stored. A null kind throws here.
        boolean ownerRemoved = target.kind.equals("reminder")
                ? true
                : actions.removeRecord(target.kind, target.id);
        if (!ownerRemoved) {
            throw new IllegalStateException("No pude eliminar el registro original.");
        }

        if (target.reminderId > 0 && !actions.removeRecord("reminder", target.reminderId)) {
            throw new IllegalStateException("No pude completar la eliminación del aviso.");
        }
    }

    interface Actions {
        void deactivate(long reminderId);

        void cancelAlerts(long reminderId);

        boolean removeRecord(String kind, long id);
    }
}
