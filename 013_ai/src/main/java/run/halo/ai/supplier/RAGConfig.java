/*
 * Describes retrieval-augmented settings: a flag that starts off, the embedding model, and scene
 * options saying where the floating button and search modal appear and how they look. Each scene
 * entry pairs an application name with path patterns. Unlike the top-level fields, the scene lists
 * and option objects start as null.
 */
package run.halo.ai.supplier;

import java.util.List;

import lombok.Data;

@Data
public class RAGConfig {

    private boolean enabled = false;

    /**
     * Built eagerly, like scene, so it is non-null even when no value is bound.
     */
    private SelectorModelConfig embeddingModel = new SelectorModelConfig();

    private SceneConfig scene = new SceneConfig();

    @Data
    public static class SceneConfig {
        
        /**
         * 悬浮按钮显示的应用配置
         */
        private List<ApplicationPattern> floatingButton;
        
        /**
         * 搜索弹窗模式显示的应用配置
         */
        private List<ApplicationPattern> searchModal;
        
        /**
         * 悬浮按钮样式配置项
         */
        private FloatingButtonOptions floatingButtonOptions;
        
        /**
         * 搜索弹窗配置项
         */
        private SearchModalOptions searchModalOptions;
    }
    
    /**
     * Each style value is kept as a string and is not parsed here, so units or keywords pass
     * through unchanged.
     */
    @Data
    public static class FloatingButtonOptions {
        /**
         * 按钮位置
         */
        private String position;
        
        /**
         * 自定义位置的X偏移
         */
        private String offsetX;
        
        /**
         * 自定义位置的Y偏移
         */
        private String offsetY;
        
        /**
         * 按钮大小
         */
        private String size;
        
        /**
         * 按钮圆角大小
         */
        private String borderRadius;
    }
    
    @Data
    public static class SearchModalOptions {
        /**
         * 默认显示的tab
         */
        private String defaultTab;
    }
    
    /**
     * A scene list may hold several of these, one per application name.
     */
    @Data
    public static class ApplicationPattern {
        /**
         * 应用名称
         */
        private String appName;
        
        /**
         * 路径匹配模式列表
         */
        private List<String> pathPatterns;
    }

}
