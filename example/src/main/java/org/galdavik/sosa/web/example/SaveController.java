/*
 * Exposes one POST handler under two URLs that answers with "saved " followed by the name request
 * parameter, as a sample form target.
 */
package org.galdavik.sosa.web.example;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例表单：/save.do 受 DuplicateSubmitTokenCheckInterceptor 校验，/save.htm 不受校验
 */
@RestController
public class SaveController {

    @PostMapping({"/save.do", "/save.htm"})
    public String save(@RequestParam("name") String name) {
        return "saved " + name;
    }
}
