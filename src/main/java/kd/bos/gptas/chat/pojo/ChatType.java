package kd.bos.gptas.chat.pojo;

/**
 * 聊天枚举
 */
public enum ChatType {
    // 文本 (web前端直接解析显示到对话框内, 注意防止xss攻击转义),
    text,
    // 链接url (网址、锚点、流程、对象、操作等)
    link,
    // 图片url (通过图片显示到web前端对话框, 按url获取)
    img,
    // markdown文本 (通过web前端markdown解析展示对话框内；统一处理若图片类型返回为url)
    markdown,
    // 回话含有异常
    error
}
