/* Stand-in for the host runtime: the creation info of an object (unused by the web view). */
package RunLoop;

public class CCreateObjectInfo
{
}
