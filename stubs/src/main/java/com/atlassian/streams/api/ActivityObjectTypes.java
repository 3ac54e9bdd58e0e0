// Stand-in for a Jira API (com.atlassian.streams...): written from the app's calls only.
package com.atlassian.streams.api;

public final class ActivityObjectTypes {
    private ActivityObjectTypes() {
    }

    public static TypeFactory newTypeFactory(String baseIri) {
        return new TypeFactory(baseIri);
    }

    public static final class TypeFactory {
        private final String baseIri;

        private TypeFactory(String baseIri) {
            this.baseIri = baseIri;
        }

        public ActivityObjectType newType(String key) {
            return new ActivityObjectType(baseIri + key, key);
        }
    }
}
