/*
 * Empty base class that Texture extends; it declares no members.
 */
package mojo;

class TextureBase
{
}
