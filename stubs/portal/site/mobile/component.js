include('PageManager');
PageManager.openPage({url: '/mobile/left.html', page_id: 'component', title: 'From the component'});
