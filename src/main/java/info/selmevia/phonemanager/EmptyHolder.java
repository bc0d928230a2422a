/*
 * An empty class with no fields or methods; it holds nothing.
 */
package info.selmevia.phonemanager;

class EmptyHolder
{

}
