/*
 * Works out the app's distribution channel id, a lazily created singleton. The raw id comes from
 * the "channel" asset with all whitespace removed and is cached. On construction, checkFrom()
 * saves that id with the current version code as XML in from.cfg in the files directory. Once
 * saved, the id is kept across upgrades, and only the version code is rewritten when the app
 * version rises. getChannelIdOfOriginal() returns the saved id, falling back to the asset id. The
 * recommendation and update checks compare the asset id, case-insensitively, against fixed lists.
 */
package com.baidu.music.common.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProductChannelHelper {

    /**
     * 渠道资源文件名.
     */
    public static final String SOURCE_NAME = "channel";

    /**
     * 保存到程序文件目录的文件名.
     */
    public static final String DEST_NAME = "from.cfg";

    /**
     * 默认渠道号.
     */
    private static final String DEFAULT_FROM = "1413b";

    /**
     * 渠道号XML文件 TAG标签.
     */
    private static final String TAG_CHANNEL = "channel";

    /**
     * 渠道号XML文件 TAG标签.
     */
    private static final String TAG_FROM = "from";

    /**
     * 渠道号XML文件 TAG标签.
     */
    private static final String TAG_VERSIONCODE = "versionCode";

    /**
     * Channels for which software recommendation is hidden; matched with equalsIgnoreCase.
     */
    private static final String[] CHANNEL_NOT_SHOW_RECOMM = { "1316a", "samsung" };

    /**
     * Channels for which the update check is turned off.
     */
    private static final String[] CHANNEL_NOT_AUTO_UPDATE = { "samsung" };

    /**
     * 实例.
     */
    private static ProductChannelHelper mInstance;

    /**
     * 上下文.
     */
    private Context mContext = null;

    /**
     * 渠道号和versioncode包裹类.
     */
    private Channel mChannel = null;

    /**
     * 原始渠道号.
     */
    private String mSourceFrom = null;

    /**
     * Set by checkFrom() whether or not it succeeded.
     */
    private boolean mHasCheckFrom = false;

    /**
     * 构造方法.
     */
    private ProductChannelHelper(Context context) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        mContext = context;
        // A new instance always has this flag false, so each construction runs checkFrom() exactly
        // once.
        if (!mHasCheckFrom) {
            checkFrom();
        }
    }

    /**
     * 获取单例.
     *
     * @param context
     *            上下文
     * @return 单例
     * @throws IllegalArgumentException
     */
    public static synchronized ProductChannelHelper getInstance(Context context) throws IllegalArgumentException {
        // Only the context passed on the first call is kept; later arguments are ignored.
        if (mInstance == null) {
            mInstance = new ProductChannelHelper(context);
        }
        return mInstance;
    }

    /**
     * 获取原始渠道名.
     *
     * @return
     */
    public String getChannelIdOfOriginal() {
        // mChannel is null when checkFrom() failed, in which case the id from the package asset is
        // used instead.
        if (mChannel != null) {
            return mChannel.mFrom;
        } else {
            return getChannelIdOfPackage();
        }
    }

    /**
     * 获取程序包渠道名.
     *
     * @return
     */
    public String getChannelIdOfPackage() {
        // An IOException while reading the asset leaves the built-in default id; other exceptions
        // propagate.
        String channel = DEFAULT_FROM;
        try {
            channel = getSourceFromFile();
        } catch (IOException e) {
        }
        return channel;
    }

    /**
     * 判断是否显示软件推荐.
     *
     * @return
     */
    public boolean isShouldShowSoftwareRecomm() {
        if (CHANNEL_NOT_SHOW_RECOMM.length != 0) {
            // Compares the id from the package asset, not the saved original id.
            String from = getChannelIdOfPackage();
            for (String s : CHANNEL_NOT_SHOW_RECOMM) {
                if (s.equalsIgnoreCase(from)) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }
    
    /**
     * 判断是否需要检查版本更新.
     * 
     * @return true，需要检查；false, 不需要检查.
     */
    public boolean isShouldCheckSoftwareUpdate() {
        if (CHANNEL_NOT_AUTO_UPDATE.length != 0) {
            String from = getChannelIdOfPackage();
            for (String s : CHANNEL_NOT_AUTO_UPDATE) {
                if (s.equalsIgnoreCase(from)) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * 检测渠道：保留文件中已保存的渠道号，并更新其versionCode.
     */
    public void checkFrom() {
        try {
            Channel channel = getChannelFromFile();
            if (channel != null) {

                int currentVersionCode = EnvironmentUtilities.getVersionCode(mContext);

                // With a saved versionCode of 10 and a current code of 12, the file is rewritten
                // as (same id, 12). An equal or lower code leaves the file untouched. Either way
                // the saved id wins over the current asset, so the first channel survives
                // upgrades.
                if (currentVersionCode > channel.mVersionCode) {
                    channel = new Channel(channel.mFrom, currentVersionCode);
                    writeChannelToFile(channel);
                    mChannel = channel;
                } else {
                    mChannel = channel;
                }
            } else {
                // First run or no readable file: the asset id becomes the saved original.
                channel = new Channel(getSourceFromFile(), EnvironmentUtilities.getVersionCode(mContext));
                writeChannelToFile(channel);
                mChannel = channel;
            }
        } catch (Exception e) {
            mChannel = null;
        }
        mHasCheckFrom = true;
    }

    /**
     * 将渠道资源读取到程序内存后、替换空格与回车关键字后获取渠道号.
     *
     * @return 渠道号
     * @throws IOException
     */
    private String getSourceFromFile() throws IOException {
        // Caching happens only on success, so a failed read is retried on the next call.
        if (mSourceFrom == null) {
            InputStream ios = null;
            try {
                ios = mContext.getAssets().open(SOURCE_NAME);
                int length = ios.available();
                byte[] fromByte = new byte[length];
                ios.read(fromByte);
                String fromString = new String(fromByte);
                // \s already covers \n and \r, so all whitespace is removed, including spaces
                // inside the text: "14 13b\r\n" becomes "1413b".
                fromString = fromString.replaceAll("[\\s\n\r]", "");
                mSourceFrom = fromString;
                return fromString;
            } finally {

                if (ios != null) {
                    ios.close();
                }
            }
        } else {
            return mSourceFrom;
        }
    }

    /**
     * 从程序文件目录读取渠道号和versionCode.
     *
     * @return Channel{@link Channel} 返回null则为不存在
     * @throws IOException
     * @throws XmlPullParserException
     */
    private Channel getChannelFromFile() throws IOException, XmlPullParserException {
        Channel channel = null;
        File filesPath = mContext.getFilesDir();
        // Returns null when the files directory or from.cfg is missing, or when either tag is
        // absent.
        if (filesPath.exists()) {
            File file = new File(filesPath, DEST_NAME);
            if (file.exists()) {
                RandomAccessFile raf = new RandomAccessFile(file, "r");
                if (raf != null) {
                    byte[] bt = new byte[(int) raf.length()];
                    raf.readFully(bt);
                    raf.close();

                    // 解析xml
                    String xml = new String(bt);
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser pullParser = factory.newPullParser();
                    pullParser.setInput(new StringReader(xml));
                    // Each start tag raises a flag that the next TEXT event consumes, so
                    // "<from>abc</from>" stores "abc". The from flag is checked first.
                    int event = pullParser.next(); // 进入文档解析的判定
                    boolean bParseFrom = false;
                    boolean bParseVersionCode = false;
                    String from = null;
                    String strVersionCode = null;
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                String tag = pullParser.getName();
                                if (TAG_FROM.equals(tag)) {
                                    bParseFrom = true;
                                } else if (TAG_VERSIONCODE.equals(tag)) {
                                    bParseVersionCode = true;
                                }
                                break;
                            case XmlPullParser.TEXT:
                                String text = pullParser.getText();
                                if (bParseFrom) {
                                    bParseFrom = false;
                                    from = text;
                                } else {
                                    if (bParseVersionCode) {
                                        bParseVersionCode = false;
                                        strVersionCode = text;
                                    }
                                }
                                break;
                        }
                        event = pullParser.next();
                    }
                    if (from != null && strVersionCode != null) {
                        // A non-numeric version code throws NumberFormatException here, which
                        // checkFrom() catches.
                        channel = new Channel(from, Integer.parseInt(strVersionCode));
                    }
                    return channel;
                }
            }
        }

        return channel;
    }

    /**
     * 写入渠道号到程序文件目录.
     *
     * @param channel
     * @throws IOException
     */
    private void writeChannelToFile(Channel channel) throws IOException {
        if (channel != null) {
            StringBuilder sb = new StringBuilder();
            // Writes exactly the tags read back by getChannelFromFile(), for example
            // <channel><from>1413b</from><versionCode>12</versionCode></channel>.
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            sb.append("<").append(TAG_CHANNEL).append(">");
            sb.append("<").append(TAG_FROM).append(">").append(channel.mFrom).append("</").append(TAG_FROM).append(">");
            sb.append("<").append(TAG_VERSIONCODE).append(">").append(channel.mVersionCode).append("</")
                    .append(TAG_VERSIONCODE).append(">");
            sb.append("</").append(TAG_CHANNEL).append(">");

            File filesPath = mContext.getFilesDir();
            // If the files directory does not exist, nothing is written and no error is raised.
            if (filesPath.exists()) {
                File file = new File(filesPath, DEST_NAME);
                if (file.exists()) {
                    file.delete();
                }
                FileWriter fileWriter = new FileWriter(file);
                fileWriter.write(sb.toString());
                fileWriter.close();
            }
        }
    }

    /**
     * 渠道号和versioncode包裹类.
     *
     */
    private class Channel {
        /**
         * The channel id, paired with the version code under which it was last saved.
         */
        public String mFrom;

        public int mVersionCode;

        public Channel(String from, int versionCode) {
            mFrom = from;
            mVersionCode = versionCode;
        }
    }
}
