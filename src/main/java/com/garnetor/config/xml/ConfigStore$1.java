/*
 * An empty package-private class with no fields, constructors or methods.
 */
package com.garnetor.config.xml;

class ConfigStore$1 {
}
