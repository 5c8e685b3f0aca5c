(function () {
    function text(node) { return node ? node.textContent.replace(/\s+/g, ' ').trim() : ''; }
    function link(node, name) {
        var value = node ? node.getAttribute(name) : '';
        if (!value) return '';
        try { return new URL(value, location.href).href; } catch (e) { return value; }
    }
    function find(node, selector) { return node.querySelector(selector); }
    var header = find(document, '.page__header');
    var detail = find(document, '.detail');
    if (header && detail) {
        var sources = [], nodes = document.querySelectorAll('.player-source');
        for (var i = 0; i < nodes.length; i++) {
            sources.push({index: parseInt(nodes[i].getAttribute('data-index'), 10), name: text(nodes[i]),
                url: link(nodes[i], 'data-url')});
        }
        return {ready: true, kind: 'detail', detail: {url: location.href, title: text(header),
            type: detail.getAttribute('data-type') || 'movie', poster: link(find(detail, '.detail__poster'), 'src'),
            year: text(find(detail, '.detail__year')), sources: sources}};
    }
    // A page without the catalog's header and grid, such as a browser check, is not ready yet.
    if (!header || !find(document, '.catalog')) return {ready: false};
    var items = [], cards = document.querySelectorAll('.poster');
    for (var j = 0; j < cards.length; j++) {
        var card = cards[j], anchor = find(card, '.poster__link');
        if (!anchor) continue;
        if ((' ' + card.className + ' ').indexOf(' collection ') >= 0) {
            items.push({kind: 'collection', title: text(anchor), url: link(anchor, 'href')});
            continue;
        }
        items.push({kind: 'title', contentKind: card.getAttribute('data-kind') || '', title: text(find(card, '.poster__title')),
            url: link(anchor, 'href'), poster: link(find(card, 'img'), 'src'), year: text(find(card, '.poster__year')),
            genres: text(find(card, '.poster__genres')), countries: text(find(card, '.poster__countries'))});
    }
    return {ready: true, url: location.href, parserVersion: 3, items: items,
        next: link(find(document, '.pagination__next'), 'href')};
})()
