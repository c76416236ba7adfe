// Stand-in for the platform SDK's user: the signed-in platform account.
package jp.obtarel.platform;

public class PlatformUser {
    private final String id;
    private final String nickname;
    private final int grade;

    public PlatformUser(String id, String nickname, int grade) {
        this.id = id;
        this.nickname = nickname;
        this.grade = grade;
    }

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public int getGrade() {
        return grade;
    }
}
