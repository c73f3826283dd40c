package app.music.presenters;

import app.music.api.ApiService;

/**
 * Exposes ApiService with the default settings of BaseService.
 */
public class ConfigService extends BaseService<ApiService> {

    @Override
    public Class<ApiService> getServiceClass() {
        return ApiService.class;
    }
}
