/* Stand-in for the host runtime: a condition of an extension (the web view reads no parameter). */
package Conditions;

public class CCndExtension
{
}
