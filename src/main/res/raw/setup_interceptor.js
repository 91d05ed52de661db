// Wraps fetch and XMLHttpRequest so that a request with a body first registers it with the app
// (__POST_INTERCEPTOR__.register(path, method, body)) and carries the id it returns in the
// __rmPost query parameter. The app sends such requests itself, body included. An empty id leaves
// the request unchanged.
(function () {
    var bridge = window['__POST_INTERCEPTOR__'];
    if (!bridge || window.__rmPostWrapped) return;
    window.__rmPostWrapped = true;

    function tag(url, method, body) {
        if (body == null || typeof body !== 'string') return url;
        var u = new URL(url, location.href);
        var id = bridge.register(u.pathname + u.search, method || 'GET', body);
        if (!id) return url;
        u.searchParams.set('__rmPost', id);
        return u.toString();
    }

    var fetch0 = window.fetch;
    window.fetch = function (input, init) {
        if (init && (typeof input === 'string' || input instanceof URL)) {
            input = tag(String(input), init && init.method, init && init.body);
        }
        return fetch0.call(this, input, init);
    };

    var open0 = XMLHttpRequest.prototype.open;
    var send0 = XMLHttpRequest.prototype.send;
    var header0 = XMLHttpRequest.prototype.setRequestHeader;
    XMLHttpRequest.prototype.open = function (method, url) {
        this.__rm = { args: Array.prototype.slice.call(arguments), headers: [] };
        return open0.apply(this, arguments);
    };
    XMLHttpRequest.prototype.setRequestHeader = function (name, value) {
        if (this.__rm) this.__rm.headers.push([name, value]);
        return header0.apply(this, arguments);
    };
    XMLHttpRequest.prototype.send = function (body) {
        var rm = this.__rm;
        if (rm) {
            var url = tag(String(rm.args[1]), rm.args[0], body);
            if (url !== String(rm.args[1])) {
                // Opening again drops the headers, so they are set again.
                var args = rm.args.slice();
                args[1] = url;
                open0.apply(this, args);
                for (var i = 0; i < rm.headers.length; i++) header0.apply(this, rm.headers[i]);
            }
        }
        return send0.apply(this, arguments);
    };
})();
