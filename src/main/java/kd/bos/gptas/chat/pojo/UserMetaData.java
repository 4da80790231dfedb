/*
 * Immutable pair of the current user's picture url and name, both fixed at construction.
 */
package kd.bos.gptas.chat.pojo;

/**
 * 侧边栏显示的当前用户：头像地址和名称
 */
public class UserMetaData {

    private final String pictureUrl;
    private final String name;

    public UserMetaData(String pictureUrl, String name) {
        this.pictureUrl = pictureUrl;
        this.name = name;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getName() {
        return name;
    }
}
