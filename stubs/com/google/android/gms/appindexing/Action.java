package com.google.android.gms.appindexing;

/**
 * Stand-in for App Indexing (not served): a user action on a Thing, with its schema.org type and
 * status.
 */
public class Action {
    final String type;
    final Thing object;
    final String actionStatus;

    Action(String type, Thing object, String actionStatus) {
        this.type = type;
        this.object = object;
        this.actionStatus = actionStatus;
    }

    @Override
    public String toString() {
        return "Action{type=" + type + ", status=" + actionStatus + ", object=" + object + "}";
    }

    public static class Builder {
        private final String type;
        private Thing object;
        private String actionStatus;

        public Builder(String actionType) {
            type = actionType;
        }

        public Builder setObject(Thing thing) {
            object = thing;
            return this;
        }

        public Builder setActionStatus(String actionStatus) {
            this.actionStatus = actionStatus;
            return this;
        }

        /**
         * Builds even when setObject was never called, unlike App Indexing, whose
         * Action.Builder.build throws in that case.
         */
        public Action build() {
            return new Action(type, object, actionStatus);
        }
    }
}
