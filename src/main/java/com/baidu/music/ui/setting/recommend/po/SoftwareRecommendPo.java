package com.baidu.music.ui.setting.recommend.po;

import com.baidu.music.common.database.annotation.Id;
import com.baidu.music.common.database.annotation.Property;
import com.baidu.music.common.database.annotation.Table;

/**
 * One recommended app as last received from the server, kept in a MusicDb table so that the
 * recommend screens can show it without a network. Two rows are equal when all their values are.
 */
@Table(name = "software_recommend")
public class SoftwareRecommendPo {

    /** Row id, set by the database on save. */
    @Id(column = "id")
    private Integer id;

    @Property(column = "title")
    private String title;

    @Property(column = "description")
    private String desc;

    /** Address of the icon; the icon itself is cached by SoftwareRecommendImageHelper. */
    @Property(column = "pic")
    private String pic;

    @Property(column = "link")
    private String link;

    @Property(column = "version")
    private String version;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SoftwareRecommendPo)) {
            return false;
        }
        SoftwareRecommendPo other = (SoftwareRecommendPo) o;
        return same(title, other.title) && same(desc, other.desc) && same(pic, other.pic)
                && same(link, other.link) && same(version, other.version);
    }

    @Override
    public int hashCode() {
        return (title + "|" + link + "|" + version).hashCode();
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "SoftwareRecommendPo[title=" + title + ", link=" + link + ", version=" + version + "]";
    }
}
