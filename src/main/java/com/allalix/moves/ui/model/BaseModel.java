/*
 * Base for models whose toString is their Gson JSON form, produced by GsonObjectFactory.
 */
package com.allalix.moves.ui.model;

public class BaseModel {

    public String toJson() {
        return GsonObjectFactory.toJson(this);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
