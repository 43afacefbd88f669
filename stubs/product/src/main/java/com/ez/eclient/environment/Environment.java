// Stand-in for the product's environment model: the EZ environment this client works in.
package com.ez.eclient.environment;

public class Environment {
    private final String id;

    public Environment(String id) { this.id = id; }

    public String getId() { return id; }

    @Override
    public String toString() { return "Environment(" + id + ")"; }
}
