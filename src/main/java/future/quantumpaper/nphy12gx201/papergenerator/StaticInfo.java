/*
 * Process-wide mutable holder for the current user's profile fields. Strings default to "" and
 * numeric ids to 0, and every value is lost when the process ends.
 */
package future.quantumpaper.nphy12gx201.papergenerator;

public class StaticInfo {

    public static String UserName = "";
    public static String MobNo = "";
    public static int UserProfession = 0;
    public static int StuStandard = 0;
    public static int StuGroup = 0;
    public static int TeacherSubject = 0;
    public static int TeacherMedium = 0;
    public static String UserInstitute = "";
    public static String UserPincode = "";
    public static String UserDistrict = "";
}
