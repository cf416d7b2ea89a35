/*
 * Declares an empty public class with no fields or methods.
 */
package org.zenrovel.cloud.network.klalb.ui;

public class Dials {
}
